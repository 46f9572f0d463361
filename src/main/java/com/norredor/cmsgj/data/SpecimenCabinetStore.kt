/*
 * Keeps the specimen cabinet as a JSON array string under one SharedPreferences key and parses it
 * again on every list call. A specimen's title is its identity: add replaces the entry with the
 * same title or prepends a new one, remove drops entries by title, and catalogToAdd offers only
 * catalog titles not yet stored. Until something is stored, or when the stored text fails to
 * parse, list returns two built-in defaults. The first add or remove then writes those defaults
 * along with the change. init must run first, because prefs throws when ctx is null.
 */
package com.norredor.cmsgj.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object SpecimenCabinetStore {

    data class Specimen(
        val title: String,
        val subtitle: String,
        val tag: String,
        val family: String = "",
        val location: String = "",
        val solarTerm: String = "",
        val note: String = "",
        val photoPath: String? = null,
        val createdAt: Long = 0L,
    )

    private const val PREFS = "caomuxiaobaike_specimen_cabinet"
    private const val KEY = "items"
    private var ctx: Context? = null

    fun init(context: Context) { ctx = context.applicationContext }

    fun list(): List<Specimen> {
        // prefs() sits outside runCatching, so calling list before init fails here rather than
        // falling back to the defaults.
        val raw = prefs().getString(KEY, null) ?: return defaultItems()
        return runCatching {
            // Any bad entry, such as one with no title, makes the whole list fall back to the
            // defaults.
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        Specimen(
                            title = o.getString("title"),
                            subtitle = o.optString("subtitle", ""),
                            tag = o.optString("tag", "植物标本"),
                            family = o.optString("family", ""),
                            location = o.optString("location", ""),
                            solarTerm = o.optString("solarTerm", ""),
                            note = o.optString("note", ""),
                            photoPath = o.optString("photoPath", "").takeIf { it.isNotBlank() },
                            createdAt = o.optLong("createdAt", 0L),
                        )
                    )
                }
            }
        }.getOrElse { defaultItems() }
    }

    fun add(specimen: Specimen) {
        val next = list().toMutableList().apply {
            // A createdAt of 0 means unset, so the entry is stamped with the current time.
            val entry = if (specimen.createdAt == 0L) specimen.copy(createdAt = System.currentTimeMillis()) else specimen
            val idx = indexOfFirst { it.title == entry.title }
            if (idx >= 0) set(idx, entry) else add(0, entry)
        }
        // The cap of 60 is applied after the insert, so prepending to a full list drops entries
        // from the end.
        persist(next.take(60))
    }

    fun remove(title: String) {
        persist(list().filterNot { it.title == title })
    }

    /**
     * The timestamps are computed on each call, five and twelve days before now in milliseconds,
     * so the defaults' times shift until they are persisted.
     */
    private fun defaultItems(): List<Specimen> = listOf(
        Specimen("银杏", "Ginkgo biloba", "秋叶标本", "银杏科", "校园林荫道", "霜降",
            "扇形叶脉二叉分枝，秋末呈金黄色。", null, System.currentTimeMillis() - 432000000L),
        Specimen("紫藤", "Wisteria sinensis", "春藤花序", "豆科", "公园长廊", "谷雨",
            "羽状复叶，蓝紫色总状花序垂挂。", null, System.currentTimeMillis() - 1036800000L),
    )

    private fun persist(items: List<Specimen>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("title", it.title)
                    .put("subtitle", it.subtitle)
                    .put("tag", it.tag)
                    .put("family", it.family)
                    .put("location", it.location)
                    .put("solarTerm", it.solarTerm)
                    .put("note", it.note)
                    .put("photoPath", it.photoPath ?: "")
                    .put("createdAt", it.createdAt),
            )
        }
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // string, so an immediate list call sees it.
        prefs().edit().putString(KEY, arr.toString()).apply()
    }

    private fun prefs(): SharedPreferences =
        requireNotNull(ctx).getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun catalogToAdd(): List<Specimen> {
        val catalog = listOf(
            Specimen("桂花", "Osmanthus fragrans", "秋季香花", "木犀科", "社区绿地", "秋分", "革质对生叶，腋生簇状香花。"),
            Specimen("玉兰", "Yulania denudata", "早春花木", "木兰科", "庭院角落", "惊蛰", "先花后叶，9片洁白花被片。"),
            Specimen("蒲公英", "Taraxacum mongolicum", "田野常见", "菊科", "公园草坪", "谷雨", "基生莲座叶羽裂，折茎见白乳汁。"),
            Specimen("狗尾草", "Setaria viridis", "路边识名", "禾本科", "路缘草坡", "大暑", "圆柱形毛茸圆锥花序。"),
            Specimen("薄荷", "Mentha haplocalyx", "清香草本", "唇形科", "阳台香草盆", "小满", "四棱茎对生叶，揉碎清凉扑鼻。"),
            Specimen("龟背竹", "Monstera deliciosa", "室内观叶", "天南星科", "客厅明亮处", "夏至", "大型革质裂叶，具气生根。"),
        )
        // Matching is by title only, so a stored specimen with a catalog title hides that catalog
        // entry even if its other fields differ.
        return catalog.filter { candidate -> list().none { it.title == candidate.title } }
    }
}
