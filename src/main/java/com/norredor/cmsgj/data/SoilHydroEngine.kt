/*
 * Sizes potting-soil mixes and hydroponic water doses for a plant, then packages either result as
 * a serializable recipe card. calculateSoil turns a pot diameter into a total volume rounded to 50
 * ml and splits it by a SoilProfile's percentages. calculateHydro clamps a water volume and
 * derives nutrient drops and a refresh interval from the season. inferProfile picks a SoilProfile
 * from a field-guide entry. buildFormulaCard takes the calculation results and writes them into a
 * SoilFormulaCard that starts in the PENDING sync state.
 */
package com.norredor.cmsgj.data

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable

object SoilHydroEngine {
  /**
   * The three ratios of each profile add up to 100, so they act as percentages of the total mix
   * volume.
   */
  enum class SoilProfile(
    val label: String,
    val peatRatio: Int,
    val perliteRatio: Int,
    val sandOrBarkRatio: Int,
    val summary: String
  ) {
    FOLIAGE("观叶疏松型（7:3）", 70, 30, 0, "泥炭/腐叶土为主，兼顾保水与透气"),
    SUCCULENT("多肉颗粒型（4:4:2）", 40, 40, 20, "高颗粒防积水烂根，适合肉质根茎"),
    BALCONY_FLOWER("开花肥沃型（5:3:2）", 50, 30, 20, "园土+腐殖土+颗粒，支撑花芽分化")
  }

  enum class HydroSize(val label: String, val waterMl: Int) {
    SMALL("小口径瓶（300 ml）", 300),
    MEDIUM("标准花瓶（600 ml）", 600),
    LARGE("大号玻璃缸（1200 ml）", 1200)
  }

  @Serializable
  enum class CultivateMode(val label: String) {
    SOIL("土培配土"),
    HYDRO("水培换水")
  }

  data class SoilCalculation(
    val potDiameterCm: Int,
    val totalVolumeMl: Int,
    val peatMl: Int,
    val perliteMl: Int,
    val extraMl: Int,
    val baseFertilizerGrams: Int,
    val formulaText: String
  )

  data class HydroCalculation(
    val waterMl: Int,
    val nutrientDrops: Int,
    val refreshCycleDays: Int,
    val tip: String
  )

  @Serializable
  enum class SyncState {
    PENDING,
    SYNCED
  }

  @Serializable
  data class SoilFormulaCard(
    val id: String,
    val createdAt: Long,
    val mode: CultivateMode,
    val plantId: String,
    val plantName: String,
    val title: String,
    val specSummary: String,
    val recipeDetail: String,
    val userNote: String = "",
    val prepared: Boolean = false,
    val syncState: SyncState = SyncState.PENDING,
    val syncReceiptId: String? = null,
    val syncedAt: Long? = null
  )

  fun calculateSoil(diameterCm: Int, profile: SoilProfile): SoilCalculation {
    /**
     * The diameter is clamped to 8–36 cm first, and the clamped value is reported back as
     * potDiameterCm.
     */
    val clamped = diameterCm.coerceIn(8, 36)
    val radius = clamped / 2.0
    // Cylinder volume with a soil depth of 78% of the diameter, at least 6 cm
    val rawVolume = PI * radius * radius * (clamped * 0.78).coerceAtLeast(6.0)
    // Round to the nearest 50 ml
    val roundedTotal = (rawVolume.roundToInt() + 25) / 50 * 50

    val peat = (roundedTotal * profile.peatRatio / 100.0).roundToInt()
    val perlite = (roundedTotal * profile.perliteRatio / 100.0).roundToInt()
    /**
     * Extra takes whatever rounding leaves over, so the three parts add up to the total; for
     * FOLIAGE at 4900 ml that gives peat 3430, perlite 1470 and extra 0.
     */
    val extra = (roundedTotal - peat - perlite).coerceAtLeast(0)
    /**
     * Gives about 1 g per 220 ml, never below 2; 4900 ml gives 22 g.
     */
    val baseFertilizer = (roundedTotal / 220.0).roundToInt().coerceAtLeast(2)

    val formula = buildString {
      append("泥炭/腐叶土 ${peat}ml + 珍珠岩 ${perlite}ml")
      if (extra > 0) append(" + 粗沙/树皮 ${extra}ml")
      append("（底施缓释肥约 ${baseFertilizer}g）")
    }
    return SoilCalculation(
      potDiameterCm = clamped,
      totalVolumeMl = roundedTotal,
      peatMl = peat,
      perliteMl = perlite,
      extraMl = extra,
      baseFertilizerGrams = baseFertilizer,
      formulaText = formula
    )
  }

  fun calculateHydro(waterMl: Int, warmSeason: Boolean): HydroCalculation {
    val safeWater = waterMl.coerceIn(150, 3000)
    // Gives 2 drops per 200 ml, so 600 ml gives 6.
    val nutrientDrops = ((safeWater / 200.0) * 2.0).roundToInt().coerceAtLeast(2)
    val refreshCycleDays = if (warmSeason) 5 else 9
    val tip = if (warmSeason) {
      "气温较高建议每 $refreshCycleDays 天换水并冲洗根系，避免绿藻滋生。"
    } else {
      "凉爽季节蒸腾较慢，每 $refreshCycleDays 天换水一次即可，水位浸没根系 2/3。"
    }
    return HydroCalculation(
      waterMl = safeWater,
      nutrientDrops = nutrientDrops,
      refreshCycleDays = refreshCycleDays,
      tip = tip
    )
  }

  fun inferProfile(entry: PlantFieldGuideData.Entry): SoilProfile {
    val soil = entry.soilRecipe
    // Branches are checked in order, so a succulent whose recipe names no granular material falls
    // through to FOLIAGE.
    return when {
      entry.category == PlantFieldGuideData.Category.SUCCULENT &&
        (soil.contains("颗粒") || soil.contains("粗沙") || soil.contains("火山岩")) -> SoilProfile.SUCCULENT
      entry.category == PlantFieldGuideData.Category.BALCONY ||
        entry.category == PlantFieldGuideData.Category.STREET -> SoilProfile.BALCONY_FLOWER
      else -> SoilProfile.FOLIAGE
    }
  }

  fun buildFormulaCard(
    mode: CultivateMode,
    entry: PlantFieldGuideData.Entry,
    soilCalc: SoilCalculation?,
    hydroCalc: HydroCalculation?,
    userNote: String = "",
    nowMs: Long = System.currentTimeMillis()
  ): SoilFormulaCard {
    // The soil branch needs both SOIL mode and a soilCalc; otherwise a hydro card is built, while
    // the mode field keeps the value passed in.
    val (title, spec, detail) = if (mode == CultivateMode.SOIL && soilCalc != null) {
      Triple(
        "${entry.commonName} · ${soilCalc.potDiameterCm}cm 盆配土单",
        "总配土约 ${soilCalc.totalVolumeMl}ml · 参考 ${entry.soilRecipe}",
        soilCalc.formulaText
      )
    } else {
      // With no hydroCalc, it uses a 600 ml warm-season calculation.
      val hydro = hydroCalc ?: calculateHydro(600, warmSeason = true)
      Triple(
        "${entry.commonName} · ${hydro.waterMl}ml 水培配方",
        "每 ${hydro.refreshCycleDays} 天换水 · 营养液 ${hydro.nutrientDrops} 滴",
        hydro.tip
      )
    }
    return SoilFormulaCard(
      id = "SOIL-$nowMs-${entry.id}",
      createdAt = nowMs,
      mode = mode,
      plantId = entry.id,
      plantName = entry.commonName,
      title = title,
      specSummary = spec,
      recipeDetail = detail,
      userNote = userNote.trim(),
      syncState = SyncState.PENDING
    )
  }
}
