/*
 * Runs LocationRepository against the test Application's storage inside one coroutine. It checks
 * that saving keeps insertion order without duplicates and that the selected place falls back step
 * by step. With nothing chosen, or after the chosen place is deleted, the first saved place is
 * returned; once the list is empty, the result is null.
 */
package com.renredex.funnyweather.location

import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationRepositoryTest : AppTest() {
    private val repository = LocationRepository(ApplicationProvider.getApplicationContext())
    private val paris = Location("Paris", 48.85, 2.35)
    private val oslo = Location("Oslo", 59.91, 10.75)

    @Test
    fun savesOnceAndSelectionFallsBackToFirstSavedThenNone() = runBlocking {
        assertNull(repository.getSelectedLocation())
        repository.save(paris)
        repository.save(oslo)
        // Saving Paris again adds no second entry and keeps Paris in first place.
        repository.save(paris)
        assertEquals(listOf(paris, oslo), repository.getAll())
        assertEquals(paris, repository.getSelectedLocation())

        repository.setSelectedLocation(oslo)
        assertEquals(oslo, repository.getSelectedLocation())
        repository.delete(oslo)
        assertEquals(paris, repository.getSelectedLocation())
        repository.delete(paris)
        assertNull(repository.getSelectedLocation())
    }
}
