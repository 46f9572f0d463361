/*
 * Runs SoilFormulaStore and SpecimenCabinetStore under Robolectric against the real application,
 * whose onCreate initializes both stores. Cards come from SoilHydroEngine.buildFormulaCard. The
 * tests check ordering, size caps, edits by id, sync receipts, starred ids, and the cabinet's
 * defaults and catalog. Each reload from disk or preferences is done by calling onCreate again.
 */
package com.norredor.cmsgj.data

import android.content.Context
import com.norredor.cmsgj.CmsgjApplication
import com.norredor.cmsgj.data.PlantFieldGuideData.Category
import com.norredor.cmsgj.data.PlantFieldGuideData.Entry
import com.norredor.cmsgj.data.SoilHydroEngine.CultivateMode
import com.norredor.cmsgj.data.SoilHydroEngine.SyncState
import com.norredor.cmsgj.data.SpecimenCabinetStore.Specimen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {

    private val app = RuntimeEnvironment.getApplication()
    private val entry = Entry("e1", "薄荷", Category.BALCONY, "园土")

    /**
     * HYDRO-mode cards here still get ids of the form SOIL-<nowMs>-e1, which the id assertions
     * rely on.
     */
    private fun card(nowMs: Long) =
        SoilHydroEngine.buildFormulaCard(CultivateMode.HYDRO, entry, null, null, nowMs = nowMs)

    private fun ids() = SoilFormulaStore.cards.value.map { it.id }

    private fun titles() = SpecimenCabinetStore.list().map { it.title }

    @Before
    fun clearCardsLeftByEarlierTests() {
        SoilFormulaStore.cards.value.forEach { SoilFormulaStore.deleteCard(it.id) }
    }

    @Test
    fun appStartsFromTheManifestAndInitializesTheStores() {
        assertTrue(app is CmsgjApplication)
        // The cabinet's default contents are these two titles.
        assertEquals(listOf("银杏", "紫藤"), titles())
        assertEquals(emptySet<String>(), SoilFormulaStore.starredIds.value)
    }

    @Test
    fun saveCardPutsNewestFirstReplacesByIdKeepsEightyAndSurvivesARestart() {
        (1L..3L).forEach { SoilFormulaStore.saveCard(card(it)) }
        SoilFormulaStore.saveCard(card(2L))
        // Saving 1, 2, 3 gives 3, 2, 1, and saving id 2 again moves it to the front instead of
        // adding a duplicate.
        assertEquals(listOf("SOIL-2-e1", "SOIL-3-e1", "SOIL-1-e1"), ids())
        (4L..90L).forEach { SoilFormulaStore.saveCard(card(it)) }
        // Ninety distinct cards are saved in all, and only the newest 80 remain.
        assertEquals(80, ids().size)
        assertEquals("SOIL-90-e1", ids().first())

        val file = File(app.filesDir, "soil_formulas.json")
        val saved = SoilFormulaStore.cards.value
        val text = file.readText()
        // Clearing empties the in-memory list, so the reload can only come from the file text
        // written back afterwards.
        clearCardsLeftByEarlierTests()
        file.writeText(text)
        // Calling onCreate again re-runs both init calls, which reload the stores from storage.
        app.onCreate()
        assertEquals(saved, SoilFormulaStore.cards.value)
    }

    @Test
    fun cardEditsChangeOnlyTheCardWithThatId() {
        SoilFormulaStore.saveCard(card(1L))
        SoilFormulaStore.saveCard(card(2L))
        val before = SoilFormulaStore.cards.value
        // Edits to an unknown id leave the list equal to before.
        SoilFormulaStore.updateNote("nope", "x")
        SoilFormulaStore.togglePrepared("nope")
        SoilFormulaStore.deleteCard("nope")
        assertEquals(before, SoilFormulaStore.cards.value)

        SoilFormulaStore.updateNote("SOIL-1-e1", "  浇透 ")
        SoilFormulaStore.togglePrepared("SOIL-1-e1")
        // The list is newest first, so card 2 comes before card 1.
        val (second, first) = SoilFormulaStore.cards.value
        assertEquals(before[0], second)
        // The note is stored trimmed, and prepared flips from false to true.
        assertEquals(before[1].copy(userNote = "浇透", prepared = true), first)
        SoilFormulaStore.deleteCard("SOIL-1-e1")
        assertEquals(listOf("SOIL-2-e1"), ids())
    }

    @Test
    fun markSyncedStoresTheReceipt() {
        SoilFormulaStore.saveCard(card(1L))
        SoilFormulaStore.markSynced("SOIL-1-e1", "R-7", 99L)
        val synced = SoilFormulaStore.cards.value.single()
        assertEquals(Triple(SyncState.SYNCED, "R-7", 99L), Triple(synced.syncState, synced.syncReceiptId, synced.syncedAt))
    }

    @Test
    fun toggleStarPlantStarsThenUnstarsAndSurvivesARestart() {
        SoilFormulaStore.toggleStarPlant("a")
        SoilFormulaStore.toggleStarPlant("b")
        SoilFormulaStore.toggleStarPlant("b")
        // After the re-init only "a" is still starred, because the second toggle of "b" removed
        // it.
        app.onCreate()
        assertEquals(setOf("a"), SoilFormulaStore.starredIds.value)
    }

    @Test
    fun cabinetFallsBackToDefaultsOnBadText() {
        // A stored item without a title counts as bad text. commit writes synchronously, so the
        // next list call reads it.
        app.getSharedPreferences("caomuxiaobaike_specimen_cabinet", Context.MODE_PRIVATE)
            .edit().putString("items", "[{\"subtitle\":\"no title\"}]").commit()
        assertEquals(listOf("银杏", "紫藤"), titles())
    }

    @Test
    fun cabinetAddPrependsReplacesByTitleStampsAndKeepsSixty() {
        SpecimenCabinetStore.add(Specimen("桂花", "a", "t"))
        SpecimenCabinetStore.add(Specimen("紫藤", "b", "t", createdAt = 5L))
        // A new title is prepended, while a known title is replaced where it stands rather than
        // moved to the front.
        assertEquals(listOf("桂花", "银杏", "紫藤"), titles())
        val (osmanthus, _, wisteria) = SpecimenCabinetStore.list()
        // A createdAt of 0 is stamped with a positive time, and a given createdAt of 5 is kept.
        assertTrue(osmanthus.createdAt > 0L)
        assertEquals(Specimen("紫藤", "b", "t", createdAt = 5L), wisteria)

        (1..60).forEach { SpecimenCabinetStore.add(Specimen("s$it", "", "t")) }
        // Sixty more adds bring the total to 63, trimmed to 60 with the newest first.
        assertEquals(60, titles().size)
        assertEquals("s60", titles().first())
        SpecimenCabinetStore.remove("s60")
        assertEquals("s59", titles().first())
    }

    @Test
    fun catalogToAddLeavesOutStoredTitles() {
        // Six catalog titles are missing from the default cabinet. Storing one leaves the other
        // five, in catalog order.
        assertEquals(6, SpecimenCabinetStore.catalogToAdd().size)
        SpecimenCabinetStore.add(Specimen("薄荷", "", "t"))
        assertEquals(listOf("桂花", "玉兰", "蒲公英", "狗尾草", "龟背竹"), SpecimenCabinetStore.catalogToAdd().map { it.title })
    }
}
