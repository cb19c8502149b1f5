/*
 * Picks a localized string resource by matching the start of a language code against a fixed list
 * of two-letter prefixes. It does this for two texts: a reply prompt, and a comma-separated list
 * of names for the self participant. Both methods run the same ladder. "en" returns the default
 * resource at once, each listed prefix swaps in its suffixed resource, and anything unmatched
 * keeps the default. The language arrives as an argument, so the caller, not a resource qualifier,
 * picks the translation by resource name. To add a language, add a branch with the same suffix to
 * both ladders, or the two texts will disagree for that language.
 */
package app.util;

import android.content.Context;

import com.zalneren.web.keywordsmsautoreply.R;

/**
 * Holds no state. Both methods are static and read only the resources reached through the Context
 * they are given.
 */
public class LocaleStrings {

    /**
     * Returns the reply prompt for a language code such as "de" or "pt-BR". The language must not
     * be null, because startsWith is called on it directly and would throw a NullPointerException.
     * Matching is case-sensitive, so "DE" or "En" match no branch and get the default prompt.
     */
    public static String getReplyPrompt(Context context, String language) {
        // Starts from the default resource, so any input that matches no prefix, an empty string
        // included, still gets a prompt.
        int stringResource = R.string.notification_reply_prompt;
        // Shortcut for English. It returns the same resource the fallback at the end would,
        // without walking the ladder.
        if (language.startsWith("en")) {
            return context.getString(stringResource);
        }
        // Each test compares only the first two characters, so anything after them is ignored:
        // "af", "af-ZA" and "af_ZA" all select notification_reply_prompt_af. No two listed
        // prefixes are equal, so reordering the branches does not change which one matches a given
        // two-letter start.
        if (language.startsWith("af")) {
            stringResource = R.string.notification_reply_prompt_af;
        } else if (language.startsWith("am")) {
            stringResource = R.string.notification_reply_prompt_am;
        } else if (language.startsWith("ar")) {
            stringResource = R.string.notification_reply_prompt_ar;
        } else if (language.startsWith("az")) {
            stringResource = R.string.notification_reply_prompt_az;
        } else if (language.startsWith("bg")) {
            stringResource = R.string.notification_reply_prompt_bg;
        } else if (language.startsWith("bn")) {
            stringResource = R.string.notification_reply_prompt_bn;
        } else if (language.startsWith("ca")) {
            stringResource = R.string.notification_reply_prompt_ca;
        } else if (language.startsWith("cs")) {
            stringResource = R.string.notification_reply_prompt_cs;
        } else if (language.startsWith("da")) {
            stringResource = R.string.notification_reply_prompt_da;
        } else if (language.startsWith("de")) {
            stringResource = R.string.notification_reply_prompt_de;
        } else if (language.startsWith("el")) {
            stringResource = R.string.notification_reply_prompt_el;
        } else if (language.startsWith("es")) {
            stringResource = R.string.notification_reply_prompt_es;
        } else if (language.startsWith("et")) {
            stringResource = R.string.notification_reply_prompt_et;
        } else if (language.startsWith("eu")) {
            stringResource = R.string.notification_reply_prompt_eu;
        } else if (language.startsWith("fa")) {
            stringResource = R.string.notification_reply_prompt_fa;
        } else if (language.startsWith("fi")) {
            stringResource = R.string.notification_reply_prompt_fi;
        } else if (language.startsWith("fr")) {
            stringResource = R.string.notification_reply_prompt_fr;
        } else if (language.startsWith("gl")) {
            stringResource = R.string.notification_reply_prompt_gl;
        } else if (language.startsWith("gu")) {
            stringResource = R.string.notification_reply_prompt_gu;
        } else if (language.startsWith("hi")) {
            stringResource = R.string.notification_reply_prompt_hi;
        } else if (language.startsWith("hr")) {
            stringResource = R.string.notification_reply_prompt_hr;
        } else if (language.startsWith("hu")) {
            stringResource = R.string.notification_reply_prompt_hu;
        } else if (language.startsWith("hy")) {
            stringResource = R.string.notification_reply_prompt_hy;
        } else if (language.startsWith("in")) {
            stringResource = R.string.notification_reply_prompt_in;
        } else if (language.startsWith("is")) {
            stringResource = R.string.notification_reply_prompt_is;
        } else if (language.startsWith("it")) {
            stringResource = R.string.notification_reply_prompt_it;
        } else if (language.startsWith("iw")) {
            stringResource = R.string.notification_reply_prompt_iw;
        } else if (language.startsWith("ja")) {
            stringResource = R.string.notification_reply_prompt_ja;
        } else if (language.startsWith("ka")) {
            stringResource = R.string.notification_reply_prompt_ka;
        } else if (language.startsWith("kk")) {
            stringResource = R.string.notification_reply_prompt_kk;
        } else if (language.startsWith("km")) {
            stringResource = R.string.notification_reply_prompt_km;
        } else if (language.startsWith("kn")) {
            stringResource = R.string.notification_reply_prompt_kn;
        } else if (language.startsWith("ko")) {
            stringResource = R.string.notification_reply_prompt_ko;
        } else if (language.startsWith("ky")) {
            stringResource = R.string.notification_reply_prompt_ky;
        } else if (language.startsWith("lo")) {
            stringResource = R.string.notification_reply_prompt_lo;
        } else if (language.startsWith("lt")) {
            stringResource = R.string.notification_reply_prompt_lt;
        } else if (language.startsWith("lv")) {
            stringResource = R.string.notification_reply_prompt_lv;
        } else if (language.startsWith("mk")) {
            stringResource = R.string.notification_reply_prompt_mk;
        } else if (language.startsWith("ml")) {
            stringResource = R.string.notification_reply_prompt_ml;
        } else if (language.startsWith("mn")) {
            stringResource = R.string.notification_reply_prompt_mn;
        } else if (language.startsWith("mr")) {
            stringResource = R.string.notification_reply_prompt_mr;
        } else if (language.startsWith("ms")) {
            stringResource = R.string.notification_reply_prompt_ms;
        } else if (language.startsWith("my")) {
            stringResource = R.string.notification_reply_prompt_my;
        } else if (language.startsWith("nb")) {
            stringResource = R.string.notification_reply_prompt_nb;
        } else if (language.startsWith("ne")) {
            stringResource = R.string.notification_reply_prompt_ne;
        } else if (language.startsWith("nl")) {
            stringResource = R.string.notification_reply_prompt_nl;
        } else if (language.startsWith("pa")) {
            stringResource = R.string.notification_reply_prompt_pa;
        } else if (language.startsWith("pl")) {
            stringResource = R.string.notification_reply_prompt_pl;
        } else if (language.startsWith("pt")) {
            stringResource = R.string.notification_reply_prompt_pt;
        } else if (language.startsWith("ro")) {
            stringResource = R.string.notification_reply_prompt_ro;
        } else if (language.startsWith("ru")) {
            stringResource = R.string.notification_reply_prompt_ru;
        } else if (language.startsWith("si")) {
            stringResource = R.string.notification_reply_prompt_si;
        } else if (language.startsWith("sk")) {
            stringResource = R.string.notification_reply_prompt_sk;
        } else if (language.startsWith("sl")) {
            stringResource = R.string.notification_reply_prompt_sl;
        } else if (language.startsWith("sq")) {
            stringResource = R.string.notification_reply_prompt_sq;
        } else if (language.startsWith("sr")) {
            stringResource = R.string.notification_reply_prompt_sr;
        } else if (language.startsWith("sv")) {
            stringResource = R.string.notification_reply_prompt_sv;
        } else if (language.startsWith("sw")) {
            stringResource = R.string.notification_reply_prompt_sw;
        } else if (language.startsWith("ta")) {
            stringResource = R.string.notification_reply_prompt_ta;
        } else if (language.startsWith("te")) {
            stringResource = R.string.notification_reply_prompt_te;
        } else if (language.startsWith("th")) {
            stringResource = R.string.notification_reply_prompt_th;
        } else if (language.startsWith("tl")) {
            stringResource = R.string.notification_reply_prompt_tl;
        } else if (language.startsWith("tr")) {
            stringResource = R.string.notification_reply_prompt_tr;
        } else if (language.startsWith("uk")) {
            stringResource = R.string.notification_reply_prompt_uk;
        } else if (language.startsWith("ur")) {
            stringResource = R.string.notification_reply_prompt_ur;
        } else if (language.startsWith("uz")) {
            stringResource = R.string.notification_reply_prompt_uz;
        } else if (language.startsWith("vi")) {
            stringResource = R.string.notification_reply_prompt_vi;
        } else if (language.startsWith("zh")) {
            stringResource = R.string.notification_reply_prompt_zh;
        } else if (language.startsWith("zu")) {
            stringResource = R.string.notification_reply_prompt_zu;
        }
        // Single exit for every non-English code. stringResource holds either the suffixed ID of
        // the matched branch or the default ID set at the start.
        return context.getString(stringResource);
    }

    /**
     * Returns the names that identify the user as a participant, split from one comma-separated
     * resource per language. It uses the same prefixes, order and fallback as getReplyPrompt, and
     * the same rules apply to language: it must be non-null and is matched case-sensitively.
     */
    public static String[] getSelfParticipantNames(Context context, String language) {
        // Default list, used for English and for any code the ladder below does not recognise.
        int stringResource = R.string.self_participant;
        if (language.startsWith("en")) {
            // split(",") does no trimming, so a resource of "a, b" gives "a" and " b", leading
            // space included. A resource with no comma gives a one-element array. String.split
            // drops trailing empty pieces, so "a," yields just "a".
            return context.getString(stringResource).split(",");
        }
        // Must stay in step with the ladder in getReplyPrompt. A language listed there but missing
        // here would get a translated prompt but the default names.
        if (language.startsWith("af")) {
            stringResource = R.string.self_participant_af;
        } else if (language.startsWith("am")) {
            stringResource = R.string.self_participant_am;
        } else if (language.startsWith("ar")) {
            stringResource = R.string.self_participant_ar;
        } else if (language.startsWith("az")) {
            stringResource = R.string.self_participant_az;
        } else if (language.startsWith("bg")) {
            stringResource = R.string.self_participant_bg;
        } else if (language.startsWith("bn")) {
            stringResource = R.string.self_participant_bn;
        } else if (language.startsWith("ca")) {
            stringResource = R.string.self_participant_ca;
        } else if (language.startsWith("cs")) {
            stringResource = R.string.self_participant_cs;
        } else if (language.startsWith("da")) {
            stringResource = R.string.self_participant_da;
        } else if (language.startsWith("de")) {
            stringResource = R.string.self_participant_de;
        } else if (language.startsWith("el")) {
            stringResource = R.string.self_participant_el;
        } else if (language.startsWith("es")) {
            stringResource = R.string.self_participant_es;
        } else if (language.startsWith("et")) {
            stringResource = R.string.self_participant_et;
        } else if (language.startsWith("eu")) {
            stringResource = R.string.self_participant_eu;
        } else if (language.startsWith("fa")) {
            stringResource = R.string.self_participant_fa;
        } else if (language.startsWith("fi")) {
            stringResource = R.string.self_participant_fi;
        } else if (language.startsWith("fr")) {
            stringResource = R.string.self_participant_fr;
        } else if (language.startsWith("gl")) {
            stringResource = R.string.self_participant_gl;
        } else if (language.startsWith("gu")) {
            stringResource = R.string.self_participant_gu;
        } else if (language.startsWith("hi")) {
            stringResource = R.string.self_participant_hi;
        } else if (language.startsWith("hr")) {
            stringResource = R.string.self_participant_hr;
        } else if (language.startsWith("hu")) {
            stringResource = R.string.self_participant_hu;
        } else if (language.startsWith("hy")) {
            stringResource = R.string.self_participant_hy;
        } else if (language.startsWith("in")) {
            // Indonesian under the Locale code "in", as in getReplyPrompt.
            stringResource = R.string.self_participant_in;
        } else if (language.startsWith("is")) {
            stringResource = R.string.self_participant_is;
        } else if (language.startsWith("it")) {
            stringResource = R.string.self_participant_it;
        } else if (language.startsWith("iw")) {
            // Hebrew under "iw", as in getReplyPrompt.
            stringResource = R.string.self_participant_iw;
        } else if (language.startsWith("ja")) {
            stringResource = R.string.self_participant_ja;
        } else if (language.startsWith("ka")) {
            stringResource = R.string.self_participant_ka;
        } else if (language.startsWith("kk")) {
            stringResource = R.string.self_participant_kk;
        } else if (language.startsWith("km")) {
            stringResource = R.string.self_participant_km;
        } else if (language.startsWith("kn")) {
            stringResource = R.string.self_participant_kn;
        } else if (language.startsWith("ko")) {
            stringResource = R.string.self_participant_ko;
        } else if (language.startsWith("ky")) {
            stringResource = R.string.self_participant_ky;
        } else if (language.startsWith("lo")) {
            stringResource = R.string.self_participant_lo;
        } else if (language.startsWith("lt")) {
            stringResource = R.string.self_participant_lt;
        } else if (language.startsWith("lv")) {
            stringResource = R.string.self_participant_lv;
        } else if (language.startsWith("mk")) {
            stringResource = R.string.self_participant_mk;
        } else if (language.startsWith("ml")) {
            stringResource = R.string.self_participant_ml;
        } else if (language.startsWith("mn")) {
            stringResource = R.string.self_participant_mn;
        } else if (language.startsWith("mr")) {
            stringResource = R.string.self_participant_mr;
        } else if (language.startsWith("ms")) {
            stringResource = R.string.self_participant_ms;
        } else if (language.startsWith("my")) {
            stringResource = R.string.self_participant_my;
        } else if (language.startsWith("nb")) {
            stringResource = R.string.self_participant_nb;
        } else if (language.startsWith("ne")) {
            stringResource = R.string.self_participant_ne;
        } else if (language.startsWith("nl")) {
            stringResource = R.string.self_participant_nl;
        } else if (language.startsWith("pa")) {
            stringResource = R.string.self_participant_pa;
        } else if (language.startsWith("pl")) {
            stringResource = R.string.self_participant_pl;
        } else if (language.startsWith("pt")) {
            stringResource = R.string.self_participant_pt;
        } else if (language.startsWith("ro")) {
            stringResource = R.string.self_participant_ro;
        } else if (language.startsWith("ru")) {
            stringResource = R.string.self_participant_ru;
        } else if (language.startsWith("si")) {
            stringResource = R.string.self_participant_si;
        } else if (language.startsWith("sk")) {
            stringResource = R.string.self_participant_sk;
        } else if (language.startsWith("sl")) {
            stringResource = R.string.self_participant_sl;
        } else if (language.startsWith("sq")) {
            stringResource = R.string.self_participant_sq;
        } else if (language.startsWith("sr")) {
            stringResource = R.string.self_participant_sr;
        } else if (language.startsWith("sv")) {
            stringResource = R.string.self_participant_sv;
        } else if (language.startsWith("sw")) {
            stringResource = R.string.self_participant_sw;
        } else if (language.startsWith("ta")) {
            stringResource = R.string.self_participant_ta;
        } else if (language.startsWith("te")) {
            stringResource = R.string.self_participant_te;
        } else if (language.startsWith("th")) {
            stringResource = R.string.self_participant_th;
        } else if (language.startsWith("tl")) {
            stringResource = R.string.self_participant_tl;
        } else if (language.startsWith("tr")) {
            stringResource = R.string.self_participant_tr;
        } else if (language.startsWith("uk")) {
            stringResource = R.string.self_participant_uk;
        } else if (language.startsWith("ur")) {
            stringResource = R.string.self_participant_ur;
        } else if (language.startsWith("uz")) {
            stringResource = R.string.self_participant_uz;
        } else if (language.startsWith("vi")) {
            stringResource = R.string.self_participant_vi;
        } else if (language.startsWith("zh")) {
            // One list for all Chinese regions and scripts.
            stringResource = R.string.self_participant_zh;
        } else if (language.startsWith("zu")) {
            stringResource = R.string.self_participant_zu;
        }
        // Same splitting rules as the English branch. String.split never returns null, so callers
        // always get an array, matched language or not.
        return context.getString(stringResource).split(",");
    }
}
