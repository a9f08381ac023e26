/*
 * Turns chat text containing emoticon codes into either escaped HTML or spanned text with images.
 * A static table maps each lower-case code to an img fragment (a newline maps to a br), and one
 * case-insensitive pattern built in the static initializer finds the codes. Both replaceSmilesInto
 * and appendSmiles first collect every non-empty match as a SmileMatch, then look up each matched
 * text after lower-casing it. replaceSmilesInto writes HTML, while appendSmiles keeps the text and
 * lays image spans over the codes. replaceSmiles and replaceSmilesInMessage wrap the HTML path,
 * and the table and pattern are filled at class load and only read by the methods shown.
 */
package com.zalrebex.wispapp.util;

import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.zalrebex.wispapp.extended.ImageSourceSpan;
import com.zalrebex.wispapp.image.SmileImageGetter;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileUtils {
    // Smile code (lower case) to the HTML that replaces it
    static Map<String, String> smileMap = new HashMap<>();
    /**
     * Built once in the static block; a code that matches here counts toward the true result of
     * both replace methods even when the map has nothing for it.
     */
    static Pattern smilePattern;
    
    /**
     * One pattern hit: start is inclusive and end exclusive, as Matcher reports them, and text
     * keeps the case the user typed, so it serves both for the lower-cased lookup and as the
     * source stored in ImageSourceSpan.
     */
    public static class SmileMatch {
        int end;
        int start;
        String text;
        
        public SmileMatch(int start, int end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }
    
    static {
        // Each img src is a bare name rather than a path; appendSmiles hands the tag to
        // SmileImageGetter to turn it into a drawable. Several codes share an image, for example
        // "(rolf)" and "(rofi)", or "(smile)" and "(haha_smile)".
        smileMap.put("(!)", "<img src=\"wow_smile\"\\>");
        smileMap.put("(devil)", "<img src=\"devil_smile\"\\>");
        smileMap.put("(shit)", "<img src=\"shit_smile\"\\>");
        smileMap.put("(bug)", "<img src=\"bug_smile\"\\>");
        smileMap.put("(alien)", "<img src=\"alien2_smile\"\\>");
        smileMap.put("(cards)", "<img src=\"card_smile\"\\>");
        smileMap.put("(bike)", "<img src=\"bike_smile\"\\>");
        smileMap.put("(car)", "<img src=\"car2_smile\"\\>");
        smileMap.put("(van)", "<img src=\"car_smile\"\\>");
        smileMap.put("(cocktail)", "<img src=\"martini_smile\"\\>");
        smileMap.put("(ice_cream)", "<img src=\"ice_cream_smile\"\\>");
        smileMap.put("(wine)", "<img src=\"wine_smile\"\\>");
        smileMap.put("(rainbow)", "<img src=\"rainbow_smile\"\\>");
        smileMap.put("(earth)", "<img src=\"eart_smile\"\\>");
        smileMap.put("(cloudy)", "<img src=\"sun_cloud_smile\"\\>");
        smileMap.put("(sunny)", "<img src=\"sun_smile\"\\>");
        smileMap.put("(cactus)", "<img src=\"cactus_smile\"\\>");
        smileMap.put("(palma)", "<img src=\"beach_smile\"\\>");
        smileMap.put("(clover)", "<img src=\"clover_smile\"\\>");
        smileMap.put("(leaf)", "<img src=\"plant2_smile\"\\>");
        smileMap.put("(flower)", "<img src=\"flower_smile\"\\>");
        smileMap.put("(rose)", "<img src=\"rose_smile\"\\>");
        smileMap.put("(pizza)", "<img src=\"pizza_smile\"\\>");
        smileMap.put("(fries)", "<img src=\"fries_smile\"\\>");
        smileMap.put("(cake)", "<img src=\"birthday_cake_smile\"\\>");
        smileMap.put("(cherry)", "<img src=\"cherry_smile\"\\>");
        smileMap.put("(apple)", "<img src=\"apple_smile\"\\>");
        smileMap.put("(gralien)", "<img src=\"alien_smile\"\\>");
        smileMap.put("(ball)", "<img src=\"ball_smile\"\\>");
        smileMap.put("(dog)", "<img src=\"dog_smile\"\\>");
        smileMap.put("(cat)", "<img src=\"cat_smile\"\\>");
        smileMap.put("(nolisten)", "<img src=\"monkey2_smile\"\\>");
        smileMap.put("(notell)", "<img src=\"monkey3_smile\"\\>");
        smileMap.put("(nosee)", "<img src=\"monkey_smile\"\\>");
        smileMap.put("(together)", "<img src=\"together_smile\"\\>");
        smileMap.put("(family)", "<img src=\"famely_smile\"\\>");
        smileMap.put("(beer)", "<img src=\"bear_smile\"\\>");
        smileMap.put("(music)", "<img src=\"music_smile\"\\>");
        smileMap.put("(snail)", "<img src=\"snail_smile\"\\>");
        smileMap.put("(ham)", "<img src=\"hamburger_smile\"\\>");
        smileMap.put("(ox)", "<img src=\"stop_smile\"\\>");
        smileMap.put("(rein)", "<img src=\"rain_smile\"\\>");
        smileMap.put("(lamp)", "<img src=\"lamp_smile\"\\>");
        smileMap.put("(leter)", "<img src=\"mail_smile\"\\>");
        smileMap.put("(coffee)", "<img src=\"cup_smile\"\\>");
        smileMap.put("(cola)", "<img src=\"cola_smile\"\\>");
        smileMap.put("(juice)", "<img src=\"juice_smile\"\\>");
        smileMap.put("(phone)", "<img src=\"mobile_smile\"\\>");
        smileMap.put("(lips)", "<img src=\"kiss2_smile\"\\>");
        smileMap.put("(bheart)", "<img src=\"broken_heart_smile\"\\>");
        smileMap.put("(heart)", "<img src=\"heart_smile\"\\>");
        smileMap.put("(power)", "<img src=\"hand_power_smile\"\\>");
        smileMap.put("(v)", "<img src=\"hand_victory_smile\"\\>");
        smileMap.put("(stop)", "<img src=\"hand_stop_smile\"\\>");
        smileMap.put("(ok)", "<img src=\"hand_ok_smile\"\\>");
        smileMap.put("(handshake)", "<img src=\"hand_deal_smile\"\\>");
        smileMap.put("(like)", "<img src=\"hand_like_smile\"\\>");
        smileMap.put("(dislike)", "<img src=\"hand_dislike_smile\"\\>");
        smileMap.put("(ghost_white)", "<img src=\"ghost_smile\"\\>");
        smileMap.put("(cold)", "<img src=\"frozen_smile\"\\>");
        smileMap.put("(angry_blue)", "<img src=\"angree_blue_smile\"\\>");
        smileMap.put("(boom)", "<img src=\"boom_smile\"\\>");
        smileMap.put("(angry_sik)", "<img src=\"angre_sik_smile\"\\>");
        smileMap.put("(puke)", "<img src=\"puke_smile\"\\>");
        smileMap.put("(ninja)", "<img src=\"ninja_smile\"\\>");
        smileMap.put("(angry)", "<img src=\"angree_smile\"\\>");
        smileMap.put("(stareye)", "<img src=\"stareye_smile\"\\>");
        smileMap.put("(clown)", "<img src=\"clawn_smile\"\\>");
        smileMap.put("(wow)", "<img src=\"bigeye_smile\"\\>");
        smileMap.put("(headset)", "<img src=\"intro_smile\"\\>");
        smileMap.put("(kissed)", "<img src=\"bliss_smile\"\\>");
        smileMap.put("(hypnos)", "<img src=\"dizziness_smile\"\\>");
        smileMap.put("(nerd)", "<img src=\"smart_smile\"\\>");
        smileMap.put("(sweat)", "<img src=\"sweat_smile\"\\>");
        smileMap.put("(sweat)", "<img src=\"sweat_smile\"\\>");
        smileMap.put("(chrp)", "<img src=\"hendtrail_smile\"\\>");
        smileMap.put("(sing)", "<img src=\"whistle_smile\"\\>");
        smileMap.put("(yawn)", "<img src=\"yawn_smile\"\\>");
        smileMap.put("(kiss)", "<img src=\"kiss_smile\"\\>");
        smileMap.put("(zzz)", "<img src=\"sleep_smile\"\\>");
        smileMap.put("(scream)", "<img src=\"fear_smile\"\\>");
        smileMap.put("(evil)", "<img src=\"evil_smile\"\\>");
        smileMap.put("(hmm)", "<img src=\"wondering_smile\"\\>");
        smileMap.put("(toosad)", "<img src=\"sob_smile\"\\>");
        smileMap.put("(sad)", "<img src=\"dull_smile\"\\>");
        smileMap.put("(yum)", "<img src=\"wink2_smile\"\\>");
        smileMap.put("(rolf)", "<img src=\"happytear_smile\"\\>");
        smileMap.put("(rofi)", "<img src=\"happytear_smile\"\\>");
        smileMap.put("(smile)", "<img src=\"hahaha_smile\"\\>");
        smileMap.put("(angree_blue_green)", "<img src=\"angree_blue_green_smile\"\\>");
        smileMap.put("(bigeye_pink)", "<img src=\"bigeye_pink_smile\"\\>");
        smileMap.put("(bliss_pink)", "<img src=\"bliss_pink_smile\"\\>");
        smileMap.put("(blush)", "<img src=\"blush_smile\"\\>");
        smileMap.put("(boom_violet)", "<img src=\"boom_violet_smile\"\\>");
        smileMap.put("(checky_wink_green)", "<img src=\"cheky_wink_green_smile\"\\>");
        smileMap.put("(clawn)", "<img src=\"dracula_smile\"\\>");
        smileMap.put("(cowboy)", "<img src=\"cowboy_smile\"\\>");
        smileMap.put("(cry_blue)", "<img src=\"cry_blue_smile\"\\>");
        smileMap.put("(dracula)", "<img src=\"clown_smile\"\\>");
        smileMap.put("(girl)", "<img src=\"girl_smile\"\\>");
        smileMap.put("(grumpy)", "<img src=\"grumpy_smile\"\\>");
        smileMap.put("(ghost)", "<img src=\"kissing_heart_smile\"\\>");
        smileMap.put("(slightly_smile)", "<img src=\"slightly_smile\"\\>");
        smileMap.put("(smile_blue)", "<img src=\"smile_blue_smile\"\\>");
        smileMap.put("(smirk)", "<img src=\"smirk_smile\"\\>");
        smileMap.put("(wink_blue)", "<img src=\"wink_blue_smile\"\\>");
        smileMap.put("(wondering_violet)", "<img src=\"wondering_violet_smile\"\\>");
        smileMap.put("(dp)", "<img src=\"yum_smile\"\\>");
        smileMap.put("(haha_smile)", "<img src=\"hahaha_smile\"\\>");
        smileMap.put("(moon)", "<img src=\"moon_smile\"\\>");
        smileMap.put("(foot_ball)", "<img src=\"football_smile\"\\>");
        smileMap.put("(basket_ball)", "<img src=\"basketball_smile\"\\>");
        smileMap.put("(donut)", "<img src=\"donut_smile\"\\>");
        smileMap.put("(ice_cr)", "<img src=\"ice_cream2_smile\"\\>");
        smileMap.put("(zorroz)", "<img src=\"zorro_smile\"\\>");
        smileMap.put("(bell)", "<img src=\"bell_smile\"\\>");
        smileMap.put("(drum)", "<img src=\"drum_smile\"\\>");
        smileMap.put("(guitar)", "<img src=\"guitar_smile\"\\>");
        smileMap.put("(palette)", "<img src=\"palette_smile\"\\>");
        smileMap.put("(pear)", "<img src=\"pear_smile\"\\>");
        smileMap.put("(lemon)", "<img src=\"lemon_smile\"\\>");
        smileMap.put("|D", "<img src=\"hehe_smile\"\\>");
        smileMap.put(";|(", "<img src=\"underblack_smile\"\\>");
        smileMap.put("<?", "<img src=\"question_smile\"\\>");
        // Short codes can fire inside other words, because find tries every position: in "(zoo)"
        // nothing matches at index 0, 1 or 2, but at index 3 "o)" matches and becomes the angel
        // image.
        smileMap.put("o)", "<img src=\"angel_smile\"\\>");
        smileMap.put("|d", "<img src=\"hehe_smile\"\\>");
        smileMap.put("<3", "<img src=\"inlove_smile\"\\>");
        smileMap.put("$)", "<img src=\"money_smile\"\\>");
        // The pattern lists both "B|" and "b|", and either lower-cases to this single key.
        smileMap.put("b|", "<img src=\"cool_smile\"\\>");
        smileMap.put(";|)", "<img src=\"happy_smile\"\\>");
        smileMap.put(";)", "<img src=\"wink_smile\"\\>");
        smileMap.put(";p", "<img src=\"cheky_wink_smile\"\\>");
        smileMap.put(";(", "<img src=\"hmm_smile\"\\>");
        // A newline becomes a br tag, so line breaks survive in the HTML output; in appendSmiles
        // the same fragment yields no ImageSpan, so the newline is left as plain text.
        smileMap.put("\n", "<br/>");
        smileMap.put("(?:ht|f)tp://\\S+(?<![!.?])", "<a href=\"$0\">$0</a>");
        smileMap.put("\\#\\[freeminutes\\]\\*", "<a href=\"minutes\">GET MORE</a>");
        smileMap.put(":p", "<img src=\"cheeky_smile\"\\>");
        smileMap.put(":d", "<img src=\"laugh_smile\"\\>");
        smileMap.put(":x", "<img src=\"cant_talk_smile\"\\>");
        smileMap.put(":o", "<img src=\"surprised_smile\"\\>");
        smileMap.put(":)", "<img src=\"smile_smile\"\\>");
        smileMap.put(":$", "<img src=\"shy_smile\"\\>");
        smileMap.put(":(", "<img src=\"sad_smile\"\\>");
        smileMap.put(":s", "<img src=\"worried_smile\"\\>");
        smileMap.put(":'(", "<img src=\"cry_smile\"\\>");
        smileMap.put(":|", "<img src=\"speechless_smile\"\\>");
        // The alternation is tried left to right, so longer codes that share a prefix must come
        // first, as ";|(" before ";(" and "(angry_blue)" before "(angry)" are placed here. Matching
        // ignores case, so "(HEART)" or ":D" matches too; lookups lower-case the
        // matched text, which is why every map key is lower case. A pattern alternative with no
        // map key, such as "(>)" or "(\\(yum\\))", still matches but falls through to plain
        // encoded text in both replace methods.
        smilePattern = Pattern.compile(new StringBuilder("(\\(!\\))|").append("(\\(devil\\))|").append("(\\(shit\\))|").append("(\\(bug\\))|").append("(\\(alien\\))|").append("(\\(cards\\))|").append("(\\(bike\\))|").append("(\\(car\\))|").append("(\\(van\\))|").append("(\\(cocktail\\))|").append("(\\(ice_cream\\))|").append("(\\(wine\\))|").append("(\\(rainbow\\))|").append("(\\(earth\\))|").append("(\\(cloudy\\))|").append("(\\(sunny\\))|").append("(\\(cactus\\))|").append("(\\(palma\\))|").append("(\\(clover\\))|").append("(\\(leaf\\))|").append("(\\(flower\\))|").append("(\\(rose\\))|").append("(\\(pizza\\))|").append("(\\(fries\\))|").append("(\\(cake\\))|").append("(\\(cherry\\))|").append("(\\(apple\\))|").append("(\\(gralien\\))|").append("(\\(ball\\))|").append("(\\(dog\\))|").append("(\\(cat\\))|").append("(\\(nolisten\\))|").append("(\\(notell\\))|").append("(\\(nosee\\))|").append("(\\(together\\))|").append("(\\(family\\))|").append("(\\(beer\\))|").append("(\\(music\\))|").append("(\\(snail\\))|").append("(\\(ham\\))|").append("(\\(ox\\))|").append("(\\(rein\\))|").append("(\\(lamp\\))|").append("(\\(leter\\))|").append("(\\(coffee\\))|").append("(\\(cola\\))|").append("(\\(juice\\))|").append("(\\(phone\\))|").append("(\\(lips\\))|").append("(\\(bheart\\))|").append("(\\(heart\\))|").append("(\\(power\\))|").append("(\\(v\\))|").append("(\\(stop\\))|").append("(\\(ok\\))|").append("(\\(handshake\\))|").append("(\\(like\\))|").append("(\\(dislike\\))|").append("(\\(ghost_white\\))|").append("(\\(cold\\))|").append("(\\(angry_blue\\))|").append("(\\(boom\\))|").append("(\\(angry_sik\\))|").append("(\\(puke\\))|").append("(\\(ninja\\))|").append("(\\(angry\\))|").append("(\\(stareye\\))|").append("(\\(clown\\))|").append("(\\(wow\\))|").append("(\\(headset\\))|").append("(\\(kissed\\))|").append("(\\(hypnos\\))|").append("(\\(nerd\\))|").append("(\\(sweat\\))|").append("(\\(sweat\\))|").append("(\\(chrp\\))|").append("(\\(sing\\))|").append("(\\(yawn\\))|").append("(\\(kiss\\))|").append("(\\(zzz\\))|").append("(\\(scream\\))|").append("(\\(evil\\))|").append("(\\(hmm\\))|").append("(\\(toosad\\))|").append("(\\(sad\\))|").append("(\\(dp\\))|").append("(\\(rolf\\))|").append("(\\(rofi\\))|").append("(\\(smile\\))|").append("(\\(angree_blue_green\\))|").append("(\\(bigeye_pink\\))|").append("(\\(bliss_pink\\))|").append("(\\(blush\\))|").append("(\\(boom_violet\\))|").append("(\\(checky_wink_green\\))|").append("(\\(clawn\\))|").append("(\\(cowboy\\))|").append("(\\(cry_blue\\))|").append("(\\(dracula\\))|").append("(\\(girl\\))|").append("(\\(grumpy\\))|").append("(\\(ghost\\))|").append("(\\(slightly_smile\\))|").append("(\\(smile_blue\\))|").append("(\\(smirk\\))|").append("(\\(wink_blue\\))|").append("(\\(wondering_violet\\))|").append("(\\(yum\\))|").append("(\\(zorroz\\))|").append("(\\(haha_smile\\))|").append("(\\(moon\\))|").append("(\\(foot_ball\\))|").append("(\\(basket_ball\\))|").append("(\\(donut\\))|").append("(\\(ice_cr\\))|").append("(\\(bell\\))|").append("(\\(drum\\))|").append("(\\(guitar\\))|").append("(\\(palette\\))|").append("(\\(pear\\))|").append("(\\(lemon\\))|").append("(\\|D)|").append("(;\\|\\()|").append("(\\<\\?)|").append("(o\\))|").append("(\\|d)|").append("(\\<3)|").append("(\\$\\))|").append("(B\\|)|").append("(b\\|)|").append("(;\\|\\))|").append("(;\\))|").append("(;p)|").append("(;\\()|").append("(>)|").append("(\n)|").append("(?:ht|f)tp://\\S+(?<![!.?])|").append("(\\#\\[freeminutes\\]\\*)|").append("(:p)|").append("(:d)|").append("(:x)|").append("(:o)|").append("(:\\))|").append("(:\\$)|").append("(:\\()|").append("(:s)|").append("(:'\\()|").append("(:\\|)").toString(), Pattern.CASE_INSENSITIVE);
    }
    
    /**
     * Rewrites the last message's text in place and returns the same object. A null conversation,
     * last message or text leaves everything as it was. Because replaceSmiles returns the raw text
     * when nothing matched, the stored message becomes HTML only if it held at least one match.
     */
    public static ChatConversation replaceSmilesInMessage(ChatConversation conversation) {
        if (conversation != null && conversation.getLastMessage() != null && conversation.getLastMessage().getMsg() != null) {
            conversation.getLastMessage().setMsg(replaceSmiles(conversation.getLastMessage().getMsg()));
        }
        return conversation;
    }
    
    /**
     * Returns HTML only when something matched, otherwise the input unchanged and unescaped: "a<b"
     * comes back as "a<b", while "a<b :)" becomes "a&lt;b " followed by the smile image tag. A
     * null text throws, as in replaceSmilesInto.
     */
    public static String replaceSmiles(String text) {
        StringBuilder dst = new StringBuilder();
        if (replaceSmilesInto(text, dst)) {
            return dst.toString();
        }
        return text;
    }
    
    /**
     * Appends HTML to dst: text between matches is escaped with htmlEncode, known smiles become
     * their img or br markup, and unknown matches are escaped as typed. For "hi :) <b>", dst gets
     * "hi " plus the smile image tag plus "&lt;b&gt;". Returns true when at least one non-empty
     * match was found, and dst is written even when it returns false. A null text throws from
     * matcher.
     */
    public static boolean replaceSmilesInto(String text, StringBuilder dst) {
        // Start time for the log lines below; the figures are milliseconds from currentTimeMillis
        // and do not affect the output.
        long start = System.currentTimeMillis();
        boolean result = false;
        List<SmileMatch> list = new ArrayList<>();
        StringBuffer buf = new StringBuffer();
        Matcher matcher = smilePattern.matcher(text);
        Logger.info("CHAT UTILS", "smile load nanos first new buffers delta = " + (System.currentTimeMillis() - start));
        // Each find resumes after the previous match, so matches never overlap and the list stays
        // in ascending start order, which the copy loop relies on when it takes substring(last,
        // start).
        while (matcher.find()) {
            String group = matcher.group();
            // Every alternative in the pattern needs at least one character, so this guard only
            // matters if an alternative that can match empty text is added.
            if (group != null && !group.isEmpty()) {
                list.add(new SmileMatch(matcher.start(), matcher.end(), group));
                result = true;
            }
        }
        Logger.info("CHAT UTILS", "smile load nanos first while delta = " + (System.currentTimeMillis() - start));
        // Encode the text between matches as HTML and put the smile code HTML in place of each match
        int last = 0;
        for (int i = 0; i < list.size(); i++) {
            SmileMatch smileMatch = list.get(i);
            // The text before this match; since matches are ordered and disjoint, last is never
            // past start, so the range is valid.
            buf.append(TextUtils.htmlEncode(text.substring(last, smileMatch.start)));
            // Lower-casing lets ":D" reach the ":d" key and "(Heart)" the "(heart)" key.
            String code = smileMap.get(smileMatch.text.toLowerCase());
            if (code != null) {
                buf.append(code);
            } else {
                // Covers matches with no key, for example the "(>)" alternative: ">" is written as
                // "&gt;", the same as if it had not matched.
                buf.append(TextUtils.htmlEncode(smileMatch.text));
            }
            last = smileMatch.end;
        }
        // The text after the last match; with no matches last is still 0, so the whole input is
        // encoded and dst still gets it.
        buf.append(TextUtils.htmlEncode(text.substring(last)));
        Logger.info("CHAT UTILS", "smile load nanos first replace delta = " + (System.currentTimeMillis() - start));
        // dst receives everything in one append here, so anything it already held stays in front
        // of the new HTML.
        dst.append(buf);
        Logger.info("CHAT UTILS", "smile load nanos second delta = " + (System.currentTimeMillis() - start));
        // OR-ing with false leaves result as is: true exactly when the list is non-empty.
        return result | false;
    }
    
    /**
     * Appends text to dst unchanged and covers each known smile with an ImageSourceSpan holding its
     * drawable and the original code, so copying the text still yields the code. Offsets are
     * shifted by nothing, which assumes dst is empty before the call; with existing content the
     * spans land over the wrong characters.
     */
    public static boolean appendSmiles(String text, SpannableStringBuilder dst, Resources resources) {
        long start = System.currentTimeMillis();
        boolean result = false;
        List<SmileMatch> list = new ArrayList<>();
        // The characters stay exactly as typed; the spans added below only change how the codes
        // are drawn.
        dst.append(text);
        Matcher matcher = smilePattern.matcher(text);
        Logger.info("CHAT UTILS", "smile load nanos first new buffers delta = " + (System.currentTimeMillis() - start));
        // Same scan as in replaceSmilesInto, giving ordered, non-overlapping matches whose offsets
        // index into text.
        while (matcher.find()) {
            String group = matcher.group();
            if (group != null && !group.isEmpty()) {
                list.add(new SmileMatch(matcher.start(), matcher.end(), group));
                result = true;
            }
        }
        Logger.info("CHAT UTILS", "smile load nanos first while delta = " + (System.currentTimeMillis() - start));
        // dst's characters are never edited here, so the offsets stay valid whichever way the loop
        // runs; each known smile gets at most one span.
        for (int i = list.size() - 1; i >= 0; i--) {
            SmileMatch smileMatch = list.get(i);
            // Same lower-cased lookup; a match with no key, such as ">", gets no span and stays
            // visible as typed.
            String code = smileMap.get(smileMatch.text.toLowerCase());
            // smileMatch.text keeps the typed case, so ":D" is stored in the span as ":D" even
            // though the ":d" key chose the image.
            if (code != null) {
                // Let Html resolve the image tag to a drawable, then span it over the smile code
                ImageSpan[] spans = Html.fromHtml(code, new SmileImageGetter(resources, false), null).getSpans(0, code.length(), ImageSpan.class);
                // No ImageSpan means nothing to draw, for example the br fragment for a newline,
                // so the code is left as plain text.
                if (spans.length > 0) {
                    // Exclusive at both ends, so text typed at either edge of the
                    // smile is not pulled into the span.
                    dst.setSpan(new ImageSourceSpan(spans[0].getDrawable(), smileMatch.text), smileMatch.start, smileMatch.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // These two lines log almost the same elapsed time, since nothing runs between them.
        Logger.info("CHAT UTILS", "smile load nanos first replace delta = " + (System.currentTimeMillis() - start));
        Logger.info("CHAT UTILS", "smile load nanos second delta = " + (System.currentTimeMillis() - start));
        // True whenever any match was found, even if no span was set: for "a > b" the ">" match
        // makes the result true while dst gets no span.
        return result | false;
    }
}
