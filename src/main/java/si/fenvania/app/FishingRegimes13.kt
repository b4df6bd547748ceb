/*
 * Derives a water's confirmed fishing categories, but only when its categoryBasis is one of two
 * permit-based values. The label and icon helpers both read that list. Partial evidence adds a
 * caveat to the label and forces the generic icon.
 */
package si.fenvania.app

val FishingCategories13 = listOf("salmonidi", "ciprinidi", "plenilci")

fun fishingCategoryLabel13(value: String) = when (value) {
    "salmonidi" -> "Salmonidi"
    "ciprinidi" -> "Ciprinidi"
    "plenilci" -> "Roparice"
    else -> "Režim ni potrjen"
}

fun fishingCategories13(water: MapWater): List<String> =
    if (water.categoryBasis in setOf("permit_titles_and_permit_targets", "partial_permit_evidence"))
        /**
         * Follows FishingCategories13 order and drops unknown or duplicate entries from the water.
         */
        FishingCategories13.filter { water.fishingCategories.contains(it) }
    else emptyList()

fun fishingRegimeLabel13(water: MapWater): String =
    fishingCategories13(water).joinToString(" · ", transform = ::fishingCategoryLabel13)
        .let {
            // An empty category list gives the unconfirmed label.
            if (it.isBlank()) "Režim ni potrjen"
            else if (water.categoryBasis == "partial_permit_evidence") "$it · Drugi režimi niso potrjeni"
            else it
        }

fun waterRegimeIcon13(water: MapWater) = fishingCategories13(water).let { categories ->
    when {
        // Mixed or partial regimes get the generic icon. For example, salmonidi plus ciprinidi
        // gives "circle".
        categories.size != 1 || water.categoryBasis == "partial_permit_evidence" -> "circle"
        categories.single() == "ciprinidi" -> "carp"
        categories.single() == "salmonidi" -> "trout"
        else -> "circle"
    }
}
