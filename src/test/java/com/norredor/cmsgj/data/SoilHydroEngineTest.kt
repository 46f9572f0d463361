/*
 * Pins SoilHydroEngine's results to fixed numbers. It covers the soil volume and its split for a
 * pot diameter and profile, and the water, nutrient drops and refresh cycle for hydroponics. It
 * also checks which profile an entry's category and soil recipe select, and the card built for
 * each cultivation mode. Every test calls the engine directly, with no store or Android context.
 */
package com.norredor.cmsgj.data

import com.norredor.cmsgj.data.PlantFieldGuideData.Category
import com.norredor.cmsgj.data.PlantFieldGuideData.Entry
import com.norredor.cmsgj.data.SoilHydroEngine.CultivateMode
import com.norredor.cmsgj.data.SoilHydroEngine.SoilProfile
import com.norredor.cmsgj.data.SoilHydroEngine.SyncState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SoilHydroEngineTest {

    /**
     * Shared by the card tests; its id and common name appear in the expected card id and titles.
     */
    private val monstera = Entry("m1", "龟背竹", Category.SUCCULENT, "泥炭+珍珠岩")

    @Test
    fun calculateSoilSplitsTheRoundedVolumeAndClampsTheDiameter() {
        // For a 20cm FOLIAGE pot the total is 4900ml, split as 3430 peat plus 1470 perlite, which
        // is 70% and 30% and sums back to 4900, with no extra part and 22g of base fertilizer.
        val soil = SoilHydroEngine.calculateSoil(20, SoilProfile.FOLIAGE)
        assertEquals(listOf(4900, 3430, 1470, 0, 22),
            listOf(soil.totalVolumeMl, soil.peatMl, soil.perliteMl, soil.extraMl, soil.baseFertilizerGrams))
        // A 2cm request is expected to report 8cm, and a 50cm request 36cm.
        assertEquals(8, SoilHydroEngine.calculateSoil(2, SoilProfile.FOLIAGE).potDiameterCm)
        assertEquals(36, SoilHydroEngine.calculateSoil(50, SoilProfile.FOLIAGE).potDiameterCm)
        // Only the formula text is checked for SUCCULENT, and it must name a coarse sand/bark part
        // of 980ml.
        assertTrue(SoilHydroEngine.calculateSoil(20, SoilProfile.SUCCULENT).formulaText.contains("粗沙/树皮 980ml"))
    }

    @Test
    fun calculateHydroClampsWaterAndFollowsTheSeason() {
        // 100ml in the warm season is expected to give 150ml of water, 2 drops and a 5-day cycle.
        val low = SoilHydroEngine.calculateHydro(100, warmSeason = true)
        assertEquals(listOf(150, 2, 5), listOf(low.waterMl, low.nutrientDrops, low.refreshCycleDays))
        // 5000ml in the cool season is expected to give 3000ml of water, 30 drops and a 9-day
        // cycle.
        val high = SoilHydroEngine.calculateHydro(5000, warmSeason = false)
        assertEquals(listOf(3000, 30, 9), listOf(high.waterMl, high.nutrientDrops, high.refreshCycleDays))
    }

    @Test
    fun inferProfileChecksGranularSucculentsFirst() {
        val infer = { category: Category, soil: String ->
            SoilHydroEngine.inferProfile(Entry("x", "x", category, soil))
        }
        assertEquals(SoilProfile.SUCCULENT, infer(Category.SUCCULENT, "火山岩+泥炭"))
        // Inside SUCCULENT, a recipe with peat alone drops to FOLIAGE, so the recipe text and not
        // just the category decides the profile.
        assertEquals(SoilProfile.FOLIAGE, infer(Category.SUCCULENT, "泥炭"))
        // Granular text outside the SUCCULENT category still gives BALCONY_FLOWER.
        assertEquals(SoilProfile.BALCONY_FLOWER, infer(Category.BALCONY, "颗粒"))
        assertEquals(SoilProfile.BALCONY_FLOWER, infer(Category.STREET, "园土"))
    }

    @Test
    fun buildFormulaCardTakesTheSoilBranchOnlyWithASoilCalculation() {
        val soil = SoilHydroEngine.calculateSoil(20, SoilProfile.FOLIAGE)
        // The card id joins "SOIL", nowMs and the entry id. The note arrives padded with spaces,
        // and the card starts PENDING.
        val card = SoilHydroEngine.buildFormulaCard(CultivateMode.SOIL, monstera, soil, null, "  松土 ", 42L)
        assertEquals("SOIL-42-m1", card.id)
        assertEquals("龟背竹 · 20cm 盆配土单", card.title)
        assertEquals("总配土约 4900ml · 参考 泥炭+珍珠岩", card.specSummary)
        assertEquals(soil.formulaText, card.recipeDetail)
        assertEquals("松土", card.userNote)
        assertEquals(SyncState.PENDING, card.syncState)

        // In SOIL mode with no soil result, the card keeps mode SOIL but takes the hydroponic
        // branch with a 600ml, 5-day, 6-drop recipe.
        val hydro = SoilHydroEngine.buildFormulaCard(CultivateMode.SOIL, monstera, null, null, nowMs = 1L)
        assertEquals(CultivateMode.SOIL, hydro.mode)
        assertEquals("龟背竹 · 600ml 水培配方", hydro.title)
        assertEquals("每 5 天换水 · 营养液 6 滴", hydro.specSummary)
        val given = SoilHydroEngine.calculateHydro(300, warmSeason = false)
        // In HYDRO mode a supplied hydro result wins even though a soil result is also passed: its
        // 300ml appears in the title and its tip becomes the detail.
        val hydroMode = SoilHydroEngine.buildFormulaCard(CultivateMode.HYDRO, monstera, soil, given, nowMs = 1L)
        assertEquals("龟背竹 · 300ml 水培配方", hydroMode.title)
        assertEquals(given.tip, hydroMode.recipeDetail)
    }
}
