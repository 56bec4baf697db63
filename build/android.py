#!/usr/bin/env python3
"""Android steps of the Maven build (run by exec-maven-plugin in generate-sources).

- unpacks each AAR that maven-dependency-plugin copied to target/aars: classes.jar and libs/*.jar go to
  target/classes (test-only AARs to target/test-classes);
- copies each main AAR's res with the rewrites Debian's aapt (v1) needs;
- runs aapt on the app's manifest and res with every library's res, writing one R.java per package
  (compiled into target/classes) and target/resources.ap_;
- writes the config Robolectric reads from the test class path.
Each step is skipped when its inputs are older than its output.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PKG = 'com.renredex.funnyweather'
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(BASE, 'src/main/res')


def newest(paths):
    return max((os.path.getmtime(p) for p in paths), default=0)


def files_under(d):
    return [os.path.join(r, f) for r, _, fs in os.walk(d) for f in fs]


def up_to_date(stamp, inputs):
    return os.path.exists(stamp) and os.path.getmtime(stamp) >= newest(inputs)


def touch(stamp):
    open(stamp, 'w').close()


def extract_jars(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(z.open(name)) as jar:
                    for entry in jar.namelist():
                        # META-INF keeps the *.kotlin_module files Kotlin needs for top-level functions.
                        if not entry.endswith('/') and not re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$', entry):
                            jar.extract(entry, dest)


def rewrite_res(aar, dest):
    """Copies the AAR's res to dest, rewritten for aapt v1; returns the package of its manifest."""
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        entries = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        texts = {n: z.read(n) for n in entries}
    macros = {}
    for n, data in texts.items():
        if n.startswith('res/values') and n.endswith('.xml'):
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', data.decode('utf-8')):
                macros[m.group(1)] = m.group(2).strip()
    for n, data in texts.items():
        folder = n.split('/')[1]
        version = re.search(r'-v(\d+)(-|$)', folder)
        if version and int(version.group(1)) >= 31:
            continue
        out = os.path.join(dest, n[len('res/'):])
        os.makedirs(os.path.dirname(out), exist_ok=True)
        if n.endswith('.xml'):
            s = data.decode('utf-8')
            s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
            if folder.startswith('values'):
                s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
                s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', s)
                s = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>',
                           lambda m: re.sub(r'<attr ([^>]*name="android:[^"]+"[^>]*)>',
                                            lambda a: '<attr ' + re.sub(r'\s*format="[^"]*"', '', a.group(1)) + '>',
                                            m.group(0)),
                           s, flags=re.S)
            else:
                s = s.replace('"@id/', '"@+id/')
            data = s.encode('utf-8')
        with open(out, 'wb') as f:
            f.write(data)
    return package


def lstar_shim():
    """framework-res of API 29 lacks android:lStar (API 31) that androidx.core's res uses."""
    shim = os.path.join(TARGET, 'shim')
    apk = os.path.join(shim, 'shim.apk')
    if os.path.exists(apk):
        return apk
    os.makedirs(os.path.join(shim, 'res/values'), exist_ok=True)
    with open(os.path.join(shim, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(shim, 'res/values/attrs.xml'), 'w') as f:
        f.write('<resources>\n  <attr name="lStar" format="float"/>\n'
                '  <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(shim, 'AndroidManifest.xml'),
                    '-S', os.path.join(shim, 'res'), '-I', FRAMEWORK, '-F', apk], check=True)
    return apk


def main():
    main_aars = sorted(glob.glob(os.path.join(TARGET, 'aars/main/*.aar')))
    names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(TARGET, 'aars/all/*.aar'))) if os.path.basename(a) not in names]
    classes, test_classes = os.path.join(TARGET, 'classes'), os.path.join(TARGET, 'test-classes')

    stamp = os.path.join(TARGET, 'aars/unpacked.stamp')
    if not up_to_date(stamp, main_aars + test_aars + [__file__]):
        for aar in main_aars:
            extract_jars(aar, classes)
        for aar in test_aars:
            extract_jars(aar, test_classes)
        shutil.rmtree(os.path.join(TARGET, 'aar-res'), ignore_errors=True)
        packages = []
        for aar in main_aars:
            res = os.path.join(TARGET, 'aar-res', os.path.basename(aar)[:-4])
            packages.append(rewrite_res(aar, res))
        with open(os.path.join(TARGET, 'aar-res/packages.txt'), 'w') as f:
            f.write('\n'.join(sorted(set(packages) - {APP_PKG})))
        touch(stamp)

    gen = os.path.join(TARGET, 'generated-sources/r')
    apk = os.path.join(TARGET, 'resources.ap_')
    r_stamp = os.path.join(TARGET, 'r.stamp')
    if not up_to_date(r_stamp, files_under(APP_RES) + [MANIFEST, stamp]):
        shutil.rmtree(gen, ignore_errors=True)
        os.makedirs(gen)
        res_dirs = [d for d in sorted(glob.glob(os.path.join(TARGET, 'aar-res/*'))) if os.path.isdir(d)]
        packages = open(os.path.join(TARGET, 'aar-res/packages.txt')).read().split()
        cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', MANIFEST,
               '-I', FRAMEWORK, '-I', lstar_shim(), '-S', APP_RES]
        for d in res_dirs:
            cmd += ['-S', d]
        cmd += ['--extra-packages', ':'.join(packages), '-J', gen, '-F', apk]
        subprocess.run(cmd, check=True)
        sources = files_under(gen)
        subprocess.run(['javac', '-nowarn', '-J-Xmx2g', '--release', '17', '-d', classes] + sources, check=True)
        touch(r_stamp)

    config = os.path.join(test_classes, 'com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write(f'android_resource_apk={apk}\nandroid_merged_manifest={MANIFEST}\n'
                f'android_custom_package={APP_PKG}\n')


if __name__ == '__main__':
    sys.exit(main())
