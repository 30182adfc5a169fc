/*
 * Converts between short language codes and readable language names in both directions, and checks
 * whether the device's default locale is Arabic. getLanguageFromCode turns a code, which is three
 * letters optionally followed by a dash and a variant such as "ara-syr", into a display string
 * taken from Android string resources. getCodeFromSwedishLanguage turns a Swedish language name
 * back into one of those codes. Each code it can return is also a case in getLanguageFromCode, so
 * a name can always be turned into a code and then into a display string. The methods share no
 * state and can be called in any order; unknown input yields an empty string.
 */
package com.base.utilities

import android.content.Context
import com.base.equalIgnoreCase
import com.base.R
import java.util.Locale

/**
 * Stateless singleton, so its methods can be called from any thread or component without setup.
 */
object LanguageUtil {

    /**
     * Matches the code exactly and case-sensitively against the when branches, so "ARA" or " ara"
     * fall through to the empty result. Several codes are aliases for one resource: "deu"/"ger",
     * "nld"/"dut", "fas"/"per", "ron"/"rum", "tig"/"tir", "ice"/"isl", "chi"/"zho" and
     * "sqi"/"alb". Each pair yields identical text. Because the text comes from context.getString,
     * it follows whatever resource locale that context resolves to, not the code itself.
     */
    fun getLanguageFromCode(code: String?, context: Context): String {
        return when (code) {
            // Null is tested first so the remaining branches compare a non-null String. It returns
            // the same empty string as an unrecognised code, so callers cannot tell the two cases
            // apart from the result.
            null -> ""
            "alb" -> context.getString(R.string.lang_alb)
            "ara" -> context.getString(R.string.lang_ara)
            "ara-irq" -> context.getString(R.string.lang_ara_irq)
            "ara-pal" -> context.getString(R.string.lang_ara_pal)
            "ara-syr" -> context.getString(R.string.lang_ara_syr)
            "ben" -> context.getString(R.string.lang_ben)
            "bos" -> context.getString(R.string.lang_bos)
            "bur" -> context.getString(R.string.lang_bur)
            "chi" -> context.getString(R.string.lang_zho)
            "dan" -> context.getString(R.string.lang_dan)
            "deu" -> context.getString(R.string.lang_ger)
            "ell" -> context.getString(R.string.lang_ell)
            "eng" -> context.getString(R.string.lang_eng)
            "fas" -> context.getString(R.string.lang_per)
            "fin" -> context.getString(R.string.lang_fin)
            "fiu" -> context.getString(R.string.lang_fiu)
            "fra" -> context.getString(R.string.lang_fra)
            "ger" -> context.getString(R.string.lang_ger)
            "heb" -> context.getString(R.string.lang_heb)
            "ibo" -> context.getString(R.string.lang_ibo)
            "kor" -> context.getString(R.string.lang_kor)
            "kur" -> context.getString(R.string.lang_kur)
            "ita" -> context.getString(R.string.lang_ita)
            "mac" -> context.getString(R.string.lang_mac)
            "nld" -> context.getString(R.string.lang_dut)
            "nor" -> context.getString(R.string.lang_nor)
            "orm" -> context.getString(R.string.lang_orm)
            "per" -> context.getString(R.string.lang_per)
            "pol" -> context.getString(R.string.lang_pol)
            "por" -> context.getString(R.string.lang_por)
            "pus" -> context.getString(R.string.lang_pus)
            "rom" -> context.getString(R.string.lang_rom)
            "ron" -> context.getString(R.string.lang_rum)
            "rum" -> context.getString(R.string.lang_rum)
            "rus" -> context.getString(R.string.lang_rus)
            "slo" -> context.getString(R.string.lang_slo)
            "sma" -> context.getString(R.string.lang_sma)
            "sme" -> context.getString(R.string.lang_sme)
            "smj" -> context.getString(R.string.lang_smj)
            "som" -> context.getString(R.string.lang_som)
            "sor" -> context.getString(R.string.lang_sor)
            "spa" -> context.getString(R.string.lang_spa)
            "swe" -> context.getString(R.string.lang_swe)
            "syr" -> context.getString(R.string.lang_syr)
            "tha" -> context.getString(R.string.lang_tha)
            "tig" -> context.getString(R.string.lang_tig)
            "tir" -> context.getString(R.string.lang_tig)
            "tur" -> context.getString(R.string.lang_tur)
            "urd" -> context.getString(R.string.lang_urd)
            "dut" -> context.getString(R.string.lang_dut)
            "hrv" -> context.getString(R.string.lang_hrv)
            "srp" -> context.getString(R.string.lang_srp)
            "swa" -> context.getString(R.string.lang_swa)
            "por-bra" -> context.getString(R.string.lang_por_bra)
            "ice" -> context.getString(R.string.lang_ice)
            "isl" -> context.getString(R.string.lang_ice)
            "zho" -> context.getString(R.string.lang_zho)
            "lit" -> context.getString(R.string.lang_lit)
            "est" -> context.getString(R.string.lang_est)
            "tgl" -> context.getString(R.string.lang_tgl)
            "lav" -> context.getString(R.string.lang_lav)
            "hun" -> context.getString(R.string.lang_hun)
            "ukr" -> context.getString(R.string.lang_ukr)
            "pan" -> context.getString(R.string.lang_pan)
            "bul" -> context.getString(R.string.lang_bul)
            "tel" -> context.getString(R.string.lang_tel)
            "amh" -> context.getString(R.string.lang_amh)
            "hin" -> context.getString(R.string.lang_hin)
            "ind" -> context.getString(R.string.lang_ind)
            "sqi" -> context.getString(R.string.lang_alb)
            "alv" -> context.getString(R.string.lang_alv)
            "kur-sor" -> context.getString(R.string.lang_kur_sor)
            "kur-kur" -> context.getString(R.string.lang_kur_kur)
            "kur-bad" -> context.getString(R.string.lang_kur_bad)
            "fas-dar" -> context.getString(R.string.lang_per_dar)
            "kan" -> context.getString(R.string.lang_kan)
            "mon"-> context.getString(R.string.lang_mon)
            "vie"-> context.getString(R.string.lang_vie)
            "wol"-> context.getString(R.string.lang_wol)
            "yid"-> context.getString(R.string.lang_yid)
            else -> ""
        }
    }

    /**
     * Tries each branch from top to bottom and returns the code of the first name that
     * equalIgnoreCase accepts, or an empty string if none does. Base names and qualified names are
     * listed as separate entries. For example, "Sorani" gives "sor" while "Kurdiska (Sorani)"
     * gives "kur-sor", and getLanguageFromCode shows those two codes with different resources
     * (lang_sor versus lang_kur_sor).
     */
    fun getCodeFromSwedishLanguage(lang: String?): String {
        return when {
                // Each Arabic dialect is accepted in two spellings, "(syrisk dialekt)" and
                // "(Syrisk)", and both map to the same dashed code. Adding a new spelling
                // therefore only needs another branch with the existing code.
                lang.equalIgnoreCase("Arabiska") -> "ara"
                lang.equalIgnoreCase("Arabiska (syrisk dialekt)") -> "ara-syr"
                lang.equalIgnoreCase("Arabiska (Syrisk)") -> "ara-syr"
                lang.equalIgnoreCase("Arabiska (irakisk dialekt)") -> "ara-irq"
                lang.equalIgnoreCase("Arabiska (Irakisk)") -> "ara-irq"
                lang.equalIgnoreCase("Arabiska (Palestinsk dialekt)") -> "ara-pal"
                lang.equalIgnoreCase("Arabiska (Palestinsk)") -> "ara-pal"
                lang.equalIgnoreCase("Bosniska") -> "bos"
                lang.equalIgnoreCase("Engelska") -> "eng"
                lang.equalIgnoreCase("Finska") -> "fin"
                lang.equalIgnoreCase("Meänkieli") -> "fiu"
                lang.equalIgnoreCase("Franska") -> "fra"
                lang.equalIgnoreCase("Grekiska") -> "ell"
                lang.equalIgnoreCase("Hebreiska") -> "heb"
                lang.equalIgnoreCase("Ibo") -> "ibo"
                lang.equalIgnoreCase("Koreanska") -> "kor"
                lang.equalIgnoreCase("Polska") -> "pol"
                // Returns "rum" rather than "ron"; getLanguageFromCode maps both to lang_rum, so
                // the choice does not change the displayed name.
                lang.equalIgnoreCase("Rumänska") -> "rum"
                lang.equalIgnoreCase("Somaliska") -> "som"
                lang.equalIgnoreCase("Spanska") -> "spa"
                lang.equalIgnoreCase("Svenska") -> "swe"
                lang.equalIgnoreCase("Thailändska") -> "tha"
                lang.equalIgnoreCase("Turkiska") -> "tur"
                // Returns "tir", which getLanguageFromCode shows through the lang_tig resource,
                // the same one used for "tig".
                lang.equalIgnoreCase("Tigrinska") -> "tir"
                lang.equalIgnoreCase("Romani") -> "rom"
                lang.equalIgnoreCase("Kinesiska") -> "zho"
                lang.equalIgnoreCase("Persiska") -> "per"
                // Dari gets the dashed code "fas-dar", which displays via lang_per_dar. Plain
                // "Persiska" gives "per" instead.
                lang.equalIgnoreCase("Persiska (Dari)") -> "fas-dar"
                lang.equalIgnoreCase("Sorani") -> "sor"
                // Returns "sqi", which getLanguageFromCode resolves to the lang_alb resource, the
                // same one used for "alb".
                lang.equalIgnoreCase("Albanska") -> "sqi"
                lang.equalIgnoreCase("Tyska") -> "deu"
                lang.equalIgnoreCase("Ryska") -> "rus"
                lang.equalIgnoreCase("Vitnamesiska") -> "vie"
                lang.equalIgnoreCase("Jiddish") -> "yid"
                lang.equalIgnoreCase("Danska") -> "dan"
                lang.equalIgnoreCase("Norska") -> "nor"
                lang.equalIgnoreCase("Sydsamiska") -> "sma"
                lang.equalIgnoreCase("Nordsamiska") -> "sme"
                lang.equalIgnoreCase("Luleåsamiska") -> "smj"
                // Returns "dut"; "nld" is the alias for it on the code-to-name side, and both show
                // lang_dut.
                lang.equalIgnoreCase("Holländska") -> "dut"
                // Returns "isl"; "ice" is its alias in getLanguageFromCode, and both show
                // lang_ice.
                lang.equalIgnoreCase("Isländska") -> "isl"
                lang.equalIgnoreCase("Kurdiska") -> "kur"
                lang.equalIgnoreCase("Kurdiska (Sorani)") -> "kur-sor"
                lang.equalIgnoreCase("Kurdiska (Kurmanji)") -> "kur-kur"
                lang.equalIgnoreCase("Kurdiska (Badini)") -> "kur-bad"
                lang.equalIgnoreCase("Litauiska") -> "lit"
                lang.equalIgnoreCase("Pashto") -> "pus"
                lang.equalIgnoreCase("Syrianska") -> "syr"
                lang.equalIgnoreCase("Italienska") -> "ita"
                lang.equalIgnoreCase("Portogisiska") -> "por"
                // Brazilian Portuguese is accepted in two spellings, this one and the next, and
                // both give "por-bra". The plain "Portogisiska" entry above gives "por".
                lang.equalIgnoreCase("Portugisiska (brasiliansk dialekt)")-> "por-bra"
                lang.equalIgnoreCase("Portogisiska (Brasilianska)")-> "por-bra"
                lang.equalIgnoreCase("Urdu")-> "urd"
                lang.equalIgnoreCase("Estniska")-> "est"
                lang.equalIgnoreCase("Lettiska")-> "lav"
                lang.equalIgnoreCase("Ungerska")-> "hun"
                lang.equalIgnoreCase("Mongoliska")-> "mon"
                lang.equalIgnoreCase("Amhariska")-> "amh"
                lang.equalIgnoreCase("Telugu")-> "tel"
                lang.equalIgnoreCase("Hindi")-> "hin"
                lang.equalIgnoreCase("Burmesiska")-> "bur"
                lang.equalIgnoreCase("Indonesiska")-> "ind"
                lang.equalIgnoreCase("Makedonska")-> "mac"
                lang.equalIgnoreCase("Swahili")-> "swa"
                lang.equalIgnoreCase("Bengali")-> "ben"
                lang.equalIgnoreCase("Tagalog")-> "tgl"
                lang.equalIgnoreCase("Punjabi")-> "pan"
                lang.equalIgnoreCase("Slovakiska")-> "slo"
                lang.equalIgnoreCase("Wolof")-> "wol"
                lang.equalIgnoreCase("Oromo")-> "orm"
                lang.equalIgnoreCase("Kannada")-> "kan"
                lang.equalIgnoreCase("Älvdalska")-> "alv"
                lang.equalIgnoreCase("Bulgariska")-> "bul"
                lang.equalIgnoreCase("Kroatiska")-> "hrv"
                lang.equalIgnoreCase("Serbiska")-> "srp"
                // Last recognised name. Anything not listed, including names in other languages,
                // returns the empty string.
                lang.equalIgnoreCase("Ukrainska")-> "ukr"
                else -> ""
            }
    }

    /**
     * Reads Locale.getDefault() on every call, so the answer reflects the JVM default locale at
     * call time rather than any Context configuration.
     */
    fun isDeviceLanguageArabic(): Boolean {
        // isO3Language gives the ISO 639-2 three-letter language code of the locale. For an Arabic
        // locale such as ar-SA, for example, it is "ara", which is the same form as the codes used
        // in getLanguageFromCode.
        val language = Locale.getDefault().isO3Language
        // A substring test rather than equality. Any three-letter value containing "ara" counts as
        // Arabic, and an empty language string does not, so a locale without a language returns
        // false.
        if (language.contains("ara")) {
            return true
        }
        return false
    }


}
