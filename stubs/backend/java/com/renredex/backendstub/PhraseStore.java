/*
 * Backend stand-in (stubs/, not part of the app): the phrases, kept in memory. Seeded from
 * phrases.json (approved phrases and the words that mark a phrase profane); users like and unlike
 * phrases and submit new ones, which wait as "pending" (or "duplicate" when the text is already
 * there) under the moderation status names the app's ModerationStatusBadgeView knows. Profane
 * phrases are served only to requests that allow them.
 */
package com.renredex.backendstub;

import com.google.gson.Gson;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PhraseStore {

    static final Set<String> CONDITIONS = Set.of("rain", "snow", "sleet", "wind", "fog", "cloudy", "hot", "cold",
            "clear-day", "clear-night", "partly-cloudy-day", "partly-cloudy-night");
    static final String PENDING = "pending", APPROVED = "approved", DUPLICATE = "duplicate";
    private static final int RECENT_LIMIT = 50;

    /** The app's model.Phrase. */
    record PhraseJson(String _id, String text, String condition, Integer likes, Boolean likedByUser, String status) {}

    /** phrases.json. */
    static final class Seed {
        List<String> profaneWords = List.of();
        List<SeedPhrase> phrases = List.of();
    }

    static final class SeedPhrase {
        String text, condition;
        int likes;
    }

    private static final class Entry {
        String id, text, condition, owner, status;
        boolean profane;
        int baseLikes;
        final Set<String> likers = new HashSet<>();
    }

    private final Map<String, Entry> phrases = new LinkedHashMap<>(); // oldest first
    private final List<String> profaneWords;
    private long nextId = 1;

    PhraseStore() {
        Seed seed = new Gson().fromJson(new InputStreamReader(
                PhraseStore.class.getResourceAsStream("phrases.json"), StandardCharsets.UTF_8), Seed.class);
        profaneWords = seed.profaneWords;
        for (SeedPhrase p : seed.phrases) add(null, p.text, p.condition, APPROVED).baseLikes = p.likes;
    }

    /** A condition id from either the id ("clear-day") or the enum name ("CLEAR_DAY"), or null. */
    static String conditionId(String raw) {
        String id = raw == null ? null : raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        return CONDITIONS.contains(id) ? id : null;
    }

    synchronized PhraseJson submit(String user, String text, String condition) {
        String normalized = normalize(text);
        boolean duplicate = phrases.values().stream().anyMatch(e -> normalize(e.text).equals(normalized));
        return json(add(user, text.trim(), condition, duplicate ? DUPLICATE : PENDING), user);
    }

    /** Approved phrases, newest first. */
    synchronized List<PhraseJson> recent(String user, boolean profane) {
        List<PhraseJson> out = new ArrayList<>();
        for (Entry e : phrases.values()) if (visible(e, profane)) out.add(0, json(e, user));
        return out.subList(0, Math.min(RECENT_LIMIT, out.size()));
    }

    /** One approved phrase for the condition, the same for the same key, or null when there is none. */
    synchronized PhraseJson pick(String condition, boolean profane, String user, long key) {
        List<Entry> fits = phrases.values().stream()
                .filter(e -> e.condition.equals(condition) && visible(e, profane)).toList();
        return fits.isEmpty() ? null : json(fits.get((int) Math.floorMod(key, (long) fits.size())), user);
    }

    /** The phrase after the user's like or unlike (each user counts once), or null if unknown. */
    synchronized PhraseJson like(String user, String id, boolean like) {
        Entry e = phrases.get(id);
        if (e == null) return null;
        if (like) e.likers.add(user); else e.likers.remove(user);
        return json(e, user);
    }

    synchronized List<PhraseJson> liked(String user) {
        return phrases.values().stream().filter(e -> e.likers.contains(user))
                .map(e -> json(e, user)).toList();
    }

    synchronized List<PhraseJson> submitted(String user) {
        return phrases.values().stream().filter(e -> user.equals(e.owner))
                .sorted(Comparator.comparing((Entry e) -> e.id).reversed()).map(e -> json(e, user)).toList();
    }

    private Entry add(String owner, String text, String condition, String status) {
        Entry e = new Entry();
        e.id = String.format("%024x", nextId++);
        e.text = text;
        e.condition = condition;
        e.owner = owner;
        e.status = status;
        String words = " " + normalize(text) + " ";
        e.profane = profaneWords.stream().anyMatch(w -> words.contains(" " + w + " "));
        phrases.put(e.id, e);
        return e;
    }

    private static boolean visible(Entry e, boolean profane) {
        return e.status.equals(APPROVED) && (profane || !e.profane);
    }

    private static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static PhraseJson json(Entry e, String user) {
        return new PhraseJson(e.id, e.text, e.condition, e.baseLikes + e.likers.size(), e.likers.contains(user),
                e.status);
    }
}
