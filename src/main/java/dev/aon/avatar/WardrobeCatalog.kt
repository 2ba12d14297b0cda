/*
 * Loads a catalog of outfit items from the app assets and keeps the last accepted remote catalog
 * in shared preferences under a key the caller chooses. accept checks remote data against the
 * bundled items before saving it, and cached reads it back, falling back to the bundled items.
 * sanitize drops outfit slots whose item is unknown, in the wrong slot or not compatible with the
 * character kind. render then maps the remaining ids to renderer ids.
 */
package dev.aon.avatar

import android.content.Context
import android.content.SharedPreferences
import dev.aon.avatar.avatar.CharacterKind
import org.json.JSONArray
import org.json.JSONObject

class WardrobeCatalog(context: Context) {
    /**
     * Read once at construction, so the asset must hold an "items" array and an integer
     * "assetVersion", or later calls throw.
     */
    private val bundled = JSONObject(context.assets.open("catalog.json").bufferedReader().use { it.readText() })
    private val prefs: SharedPreferences = context.getSharedPreferences("ggokdu_catalog", Context.MODE_PRIVATE)
    /**
     * Keyed by id, so if two bundled rows share an id, the last one wins.
     */
    private val originals = rows(bundled.getJSONArray("items")).associateBy { it.getString("id") }
    /**
     * Parses the items again on each call, so callers can change the result without touching the
     * bundled copy.
     */
    fun bundledItems(): JSONArray = JSONArray(bundled.getJSONArray("items").toString())
    fun cached(key: String): JSONArray {
        return runCatching {
            // A missing key returns the bundled items, and broken saved JSON or a missing "items"
            // array is caught and falls back the same way.
            val saved = prefs.getString(key, null) ?: return bundledItems()
            JSONObject(saved).getJSONArray("items")
        }.getOrElse { bundledItems() }
    }
    fun accept(key: String, data: JSONObject): JSONArray {
        // A missing assetVersion counts as 1, and a version above the bundled one throws before
        // anything is saved.
        require(data.optInt("assetVersion", 1) <= bundled.getInt("assetVersion")) {
            "새 의상 그림은 앱 업데이트 후 사용할 수 있어요. 마지막 정상 목록을 표시해요."
        }
        val items = data.getJSONArray("items")
        require(items.length() <= 300)
        for (item in rows(items)) {
            require(item.getString("id").matches(Regex("[a-z0-9-]{1,60}")))
            // Looks up the bundled row by rendererId when it is given, and by the item's own id
            // otherwise, so a remote item can reuse a bundled drawing under a new id.
            val local = checkNotNull(originals[item.optString("rendererId", item.getString("id"))]) { "앱에 없는 의상 그림이에요." }
            require(local.getString("slot") == item.getString("slot"))
            // Compatible kinds always come from the bundled row and overwrite the remote value,
            // and this changes data itself, so the saved text includes them.
            item.put("compatibleKinds", local.getJSONArray("compatibleKinds"))
        }
        // Saved only after every item passes, so any failed check leaves the previous cache in
        // place.
        prefs.edit().putString(key, data.toString()).apply()
        return items
    }
    fun sanitize(outfit: JSONObject, kind: CharacterKind?, items: JSONArray = bundledItems()): JSONObject {
        val byId = rows(items).associateBy { it.getString("id") }
        return JSONObject().apply {
            val keys = outfit.keys()
            while (keys.hasNext()) {
                val slot = keys.next(); val id = outfit.optString(slot); val item = byId[id]
                // For example, {"hat":"cap-red"} is kept only if cap-red exists, its slot is "hat"
                // and its kinds include the given kind, and a null kind keeps nothing.
                if (item != null && item.optString("slot") == slot && compatible(item, kind)) put(slot, id)
            }
        }
    }
    fun render(outfit: JSONObject, kind: CharacterKind?, items: JSONArray): String {
        val byId = rows(items).associateBy { it.getString("id") }
        return JSONObject().apply {
            val safe = sanitize(outfit, kind, items)
            val keys = safe.keys()
            // Falls back to the id itself when the item has no rendererId.
            while (keys.hasNext()) { val slot = keys.next(); val id = safe.getString(slot); put(slot, byId[id]?.optString("rendererId", id) ?: id) }
        }.toString()
    }
    companion object {
        fun rows(items: JSONArray): List<JSONObject> = (0 until items.length()).map { items.getJSONObject(it) }
        fun compatible(item: JSONObject, kind: CharacterKind?): Boolean {
            // An item without a compatibleKinds array is never compatible.
            val kinds = item.optJSONArray("compatibleKinds") ?: return false
            return kind != null && (0 until kinds.length()).any { kinds.optString(it) == kind.savedValue }
        }
    }
}
