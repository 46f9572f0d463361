/*
 * Holds the soil formula cards and the starred plant ids as observable state, loaded by init and
 * written back after each change. Cards are stored as a JSON list in a file under the app's files
 * directory, and stars as a string set in SharedPreferences. Each card mutation builds a new list,
 * publishes it through the flow, then rewrites the whole file. Read and write failures are
 * swallowed. init must run first because appContext is assigned only there.
 */
package com.norredor.cmsgj.data

import android.content.Context
import android.content.SharedPreferences
import com.norredor.cmsgj.data.SoilHydroEngine.SoilFormulaCard
import com.norredor.cmsgj.data.SoilHydroEngine.SyncState
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object SoilFormulaStore {

    /**
     * ignoreUnknownKeys lets stored entries that carry fields SoilFormulaCard lacks still decode
     * instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private const val FILE_NAME = "soil_formulas.json"
    private const val PREFS = "demo_soil_store"
    private const val KEY_STARS = "starred_plant_ids"

    private val _cards = MutableStateFlow<List<SoilFormulaCard>>(emptyList())
    val cards: StateFlow<List<SoilFormulaCard>> = _cards.asStateFlow()

    private val _starredIds = MutableStateFlow<Set<String>>(emptySet())
    val starredIds: StateFlow<Set<String>> = _starredIds.asStateFlow()

    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
        loadCards()
        loadStars()
    }

    /**
     * If no card has cardId, the mapped list equals the old one, so the StateFlow emits nothing,
     * but the file is still rewritten.
     */
    fun markSynced(cardId: String, receiptId: String, syncedAt: Long) {
        _cards.value = _cards.value.map { card ->
            if (card.id == cardId) {
                card.copy(
                    syncState = SyncState.SYNCED, syncReceiptId = receiptId, syncedAt = syncedAt)
            } else card
        }
        persistCards()
    }

    fun saveCard(card: SoilFormulaCard) {
        // Moves the card to the front, replacing any card with the same id, and keeps at most 80.
        // For example, saving b over [a, b, c] gives [b, a, c].
        _cards.value = (listOf(card) + _cards.value.filterNot { it.id == card.id }).take(80)
        persistCards()
    }

    fun updateNote(cardId: String, note: String) {
        _cards.value = _cards.value.map { card ->
            if (card.id == cardId) card.copy(userNote = note.trim()) else card
        }
        persistCards()
    }

    fun togglePrepared(cardId: String) {
        _cards.value = _cards.value.map { card ->
            if (card.id == cardId) card.copy(prepared = !card.prepared) else card
        }
        persistCards()
    }

    fun deleteCard(cardId: String) {
        _cards.value = _cards.value.filterNot { it.id == cardId }
        persistCards()
    }

    fun toggleStarPlant(plantId: String) {
        val next = _starredIds.value.toMutableSet().apply {
            // add returns false when plantId is already present, so one call stars a plant and a
            // second call unstars it.
            if (!add(plantId)) remove(plantId)
        }
        _starredIds.value = next
        prefs().edit().putStringSet(KEY_STARS, next).apply()
    }

    private fun loadCards() {
        // A missing file leaves the list empty, and a failed read or decode is dropped, leaving
        // the prior value in place.
        runCatching {
            val file = File(appContext.filesDir, FILE_NAME)
            if (file.exists()) {
                val text = file.readText()
                val list = json.decodeFromString(
                    ListSerializer(SoilFormulaCard.serializer()),
                    text
                )
                _cards.value = list
            }
        }
    }

    private fun loadStars() {
        // toSet copies the ids so the published state is not the set instance held by
        // SharedPreferences.
        val ids = prefs().getStringSet(KEY_STARS, emptySet())?.toSet().orEmpty()
        _starredIds.value = ids
    }

    private fun persistCards() {
        runCatching {
            val file = File(appContext.filesDir, FILE_NAME)
            val text = json.encodeToString(
                ListSerializer(SoilFormulaCard.serializer()),
                _cards.value
            )
            file.writeText(text)
        }
    }

    private fun prefs(): SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
