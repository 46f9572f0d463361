/*
 * The field-guide types that SoilHydroEngine reads: an entry's category and soil recipe decide
 * its SoilProfile, and its id and common name go onto the recipe card.
 */
package com.norredor.cmsgj.data

object PlantFieldGuideData {

    enum class Category { SUCCULENT, BALCONY, STREET }

    data class Entry(
        val id: String,
        val commonName: String,
        val category: Category,
        val soilRecipe: String,
    )
}
