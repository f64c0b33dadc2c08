/*
 * Turns text emoticons in a message into either image spans or Unicode characters. The static
 * block fills one table from emoticon text to drawable id, adding nose-less variants, and then
 * builds a single regular expression from its keys. getSmileyImages and embedSmileys both run that
 * expression over a message. Both pass each hit through shouldConvert, which can keep ':/' as
 * plain text. embedUnicodeSmileys does not use the shared table or expression: it replaces text
 * from its own table of code points and then handles ':/' in a separate pass.
 */
package com.velnenor.smartconnect.hostapp.notification;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.velnenor.smartconnect.smartwatch2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Smileyfier {
    /**
     * Maps each emoticon string, including nose-less variants, to a drawable id; it is filled once
     * by the static block and read by both span methods.
     */
    private static final HashMap<String, Integer> mEmoticons
            = new HashMap<String, Integer>();
    private static final String NOSE_CHARACTER = "-";
    /**
     * Alternation built from every key of mEmoticons; it must be compiled after all addSmiley
     * calls, which is why compilePattern runs last in the static block.
     */
    private static Pattern mEmoticonPattern = null;

    static {
        // The third argument asks for a second entry with the first '-' removed; entries passed
        // false, such as ':|' and '<3', are registered only as written.
        addSmiley(":-@", R.drawable.conv_smiley_angry, true);
        addSmiley(":'-(", R.drawable.conv_smiley_crying_face, true);
        addSmiley(">:-)", R.drawable.conv_smiley_devious, true);
        addSmiley(":*)", R.drawable.conv_smiley_drunk, false);
        addSmiley(":-$", R.drawable.conv_smiley_embarassed, true);
        addSmiley(":-!", R.drawable.conv_smiley_foot_in_mouth, true);
        addSmiley(":-)", R.drawable.conv_smiley_happy, true);
        addSmiley(":|", R.drawable.conv_smiley_indifferent, false);
        addSmiley("0:-)", R.drawable.conv_smiley_innocent, true);
        addSmiley(":-*", R.drawable.conv_smiley_kiss, false);
        addSmiley("<3", R.drawable.conv_smiley_love, false);
        addSmiley("-:)", R.drawable.conv_smiley_mohawk, false);
        addSmiley(":-B", R.drawable.conv_smiley_nerd, true);
        addSmiley("@-}--", R.drawable.conv_smiley_rose, false);
        addSmiley(":-(", R.drawable.conv_smiley_sad, true);
        addSmiley(":-#", R.drawable.conv_smiley_secret, true);
        addSmiley(":-/", R.drawable.conv_smiley_skeptical, true);
        addSmiley(":-S", R.drawable.conv_smiley_squiggle_mouth, true);
        addSmiley("B-)", R.drawable.conv_smiley_sunglasses, true);
        addSmiley(":-o", R.drawable.conv_smiley_surprise, true);
        addSmiley(":-P", R.drawable.conv_smiley_tongue_out, true);
        addSmiley(":-D", R.drawable.conv_smiley_very_happy, true);
        addSmiley(";-)", R.drawable.conv_smiley_wink, true);
        addSmiley("o_O", R.drawable.conv_smiley_wtf, false);
        addSmiley(":O", R.drawable.conv_smiley_yelling, false);

        compilePattern();
    }

    private static void addSmiley(String smileyText, int resourceId, boolean noseSmiley) {
        mEmoticons.put(smileyText, resourceId);
        if (noseSmiley) {
            int noseCharacterIndex = smileyText.indexOf(NOSE_CHARACTER);
            // A '-' at index 0 is not treated as a nose, so only a hyphen after the first
            // character is removed: '>:-)' gives '>:)' and '0:-)' gives '0:)'. Only the first
            // hyphen is dropped.
            if (noseCharacterIndex > 0) {
                // Also register the variant without the nose, e.g. ":)" for ":-)"
                StringBuilder noseSmileyTextBuilder = new StringBuilder(smileyText);
                noseSmileyTextBuilder.deleteCharAt(noseCharacterIndex);
                mEmoticons.put(noseSmileyTextBuilder.toString(), resourceId);
            }
        }
    }

    private static void compilePattern() {
        StringBuilder smileyRegexpBuilder = new StringBuilder();
        for (String smileyText : mEmoticons.keySet()) {
            // Wrapping each key in \Q...\E makes characters such as ')', '*', '$' and '|' match
            // literally, and giving each key its own group lets callers tell which key matched.
            // Keys come in HashMap order, not by length, so when two keys can match at the same
            // start, the earlier alternative wins.
            smileyRegexpBuilder.append(String.format("(\\Q%s\\E)|", smileyText));
        }
        smileyRegexpBuilder.deleteCharAt(smileyRegexpBuilder.length() - 1); // remove last |
        mEmoticonPattern = Pattern.compile(smileyRegexpBuilder.toString());
    }

    /**
     * Returns one Smiley per converted match, in text order, holding position, length and drawable
     * id; the message itself is not changed. Example: "Hi :)" yields position 3, length 2. An
     * empty list means nothing matched or shouldConvert refused every match.
     */
    public static List<Smiley> getSmileyImages(String rawMessage) {
        ArrayList<Smiley> smileyList = new ArrayList<Smiley>();
        Matcher matcher = mEmoticonPattern.matcher(rawMessage);
        while (matcher.find()) {
            // Attempt to locate which group that matched; group(0) will be the entire
            // pattern, so starting at 1 is alright. :)
            for (int i = 1; i <= matcher.groupCount(); i++) {
                // Groups that took no part in this match report -1; exactly one group takes part,
                // because every alternative is its own group.
                int smileyPosition = matcher.start(i);
                if (smileyPosition != -1) {
                    String smileyText = matcher.group(i);
                    if (shouldConvert(rawMessage, smileyText, smileyPosition)) {
                        Smiley s = new Smiley();
                        s.position = smileyPosition;
                        s.resourceId = mEmoticons.get(smileyText);
                        s.characterLength = smileyText.length();
                        smileyList.add(s);
                    }
                    // Stops after the matched group whether or not it was converted; find() then
                    // moves on to the next match.
                    break;
                }
            }
        }
        return smileyList;
    }

    /**
     * Returns null when the pattern finds nothing, so callers must check for it. Once any match
     * exists, the builder is returned even if shouldConvert refused all of them. Spans cover the
     * emoticon's characters without changing the text.
     */
    public static Spannable embedSmileys(Context context, String rawMessage) {
        SpannableStringBuilder message = null;

        Matcher matcher = mEmoticonPattern.matcher(rawMessage);
        while (matcher.find()) {
            if (message == null) {
                // The builder is created on the first match, which is why a message with no
                // emoticons yields null.
                message = new SpannableStringBuilder(rawMessage);
            }

            // Attempt to locate which group that matched; group(0) will be the entire
            // pattern, so starting at 1 is alright. :)
            for (int i = 1; i <= matcher.groupCount(); i++) {
                int smileyPosition = matcher.start(i);
                if (smileyPosition != -1) {
                    String smileyText = matcher.group(i);
                    if (shouldConvert(rawMessage, smileyText, smileyPosition)) {
                        message.setSpan(
                                new ImageSpan(context, mEmoticons.get(smileyText)),
                                smileyPosition,
                                smileyPosition + smileyText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                }
            }
        }
        return message;
    }

    private static boolean shouldConvert(String rawMessage, String smileyText, int position) {

        if (smileyText.equals(":/")) {
            if (position + 2 < rawMessage.length()
                    && rawMessage.charAt(position + 2) == '/'
                    && position - 1 > 0
                    && rawMessage.charAt(position - 1) != ' ') {
                // a character directly before :/ suggests a URL such as http://,
                // so it shouldn't be converted
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the string with emoticons replaced by Unicode characters rather than spans, using
     * its own table instead of mEmoticons. Keys are already regex-quoted, so replaceAll matches
     * them literally; values are code points turned into chars by Character.toChars.
     */
    public static String embedUnicodeSmileys(String uniString) {
        HashMap<String, Integer> smileys = new HashMap<String, Integer>();

        smileys.put("\\Q:-@\\E", 0x1F620);
        smileys.put("\\Q:@\\E", 0x1F620);
        smileys.put("\\Q:'-(\\E", 0x1F622);
        smileys.put("\\Q:'(\\E", 0x1F622);
        smileys.put("\\Q>:-)\\E", 0x1F608);
        smileys.put("\\Q>:)\\E", 0x1F608);
        smileys.put("\\Q:*)\\E", 0x1F61C);
        smileys.put("\\Q:-$\\E", 0x1F633);
        smileys.put("\\Q:$\\E", 0x1F633);
        smileys.put("\\Q:-!\\E", 0x1F635);
        smileys.put("\\Q:!\\E", 0x1F635);
        smileys.put("\\Q:-)\\E", 0x1F603);
        smileys.put("\\Q:)\\E", 0x1F603);
        smileys.put("\\Q:|\\E", 0x1F611);
        smileys.put("\\Q0:-)\\E", 0x1F607);
        smileys.put("\\Q0:)\\E", 0x1F607);
        smileys.put("\\Q:-*\\E", 0x1F618);
        smileys.put("\\Q<3\\E", 0x2764);
        smileys.put("\\Q-:)\\E", 0x1F62C);
        smileys.put("\\Q:-B\\E", 0x1F60E);
        smileys.put("\\Q:B\\E", 0x1F60E);
        smileys.put("\\Q@-}--\\E", 0x1F339);
        smileys.put("\\Q:-(\\E", 0x1F61E);
        smileys.put("\\Q:(\\E", 0x1F61E);
        smileys.put("\\Q:-#\\E", 0x1F637);
        smileys.put("\\Q:#\\E", 0x1F637);
        smileys.put("\\Q:-/\\E", 0x1F60F);
        smileys.put("\\Q:-S\\E", 0x1F60F);
        smileys.put("\\Q:S\\E", 0x1F60F);
        smileys.put("\\QB-)\\E", 0x1F60E);
        smileys.put("\\QB)\\E", 0x1F60E);
        smileys.put("\\Q:-o\\E", 0x1F62E);
        smileys.put("\\Q:o\\E", 0x1F62E);
        smileys.put("\\Q:-P\\E", 0x1F60B);
        smileys.put("\\Q:P\\E", 0x1F60B);
        smileys.put("\\Q:-D\\E", 0x1F604);
        smileys.put("\\Q:D\\E", 0x1F604);
        smileys.put("\\Q;-)\\E", 0x1F609);
        smileys.put("\\Q;)\\E", 0x1F609);
        smileys.put("\\Qo_O\\E", 0x1F62E);
        smileys.put("\\Q:O\\E", 0x1F606);

        // Each key is applied to the whole string, longest key first. Later keys run on
        // the output of earlier ones.
        List<String> keys = new ArrayList<String>(smileys.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // The four quoting characters add the same length to every key, so this order
                // matches ordering by emoticon length. Without it ':)' could run before '>:)' and
                // leave '>' followed by the replacement.
                return b.length() - a.length();
            }
        });
        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
            String key = iterator.next();
            char[] code = Character.toChars(smileys.get(key));
            // Every value is a code point of 0x2764 or above, so no replacement contains '$' or
            // '\' and replaceAll inserts it literally.
            uniString = uniString.replaceAll(key, "" + new String(code));
        }

        // Special case handling of :/
        String searchString = ":/";
        // Same code point the table gives ':-/'; ':/' itself is absent from the table and is
        // handled only by this loop.
        int smileyUnicodeValue = 0x1F60F;
        int remotePoint = uniString.indexOf(searchString, 0);
        int orgIndexpos = remotePoint;
        while (remotePoint != -1) {
            orgIndexpos += 2;
            char[] code = Character.toChars(smileyUnicodeValue);
            if (remotePoint + 2 < uniString.length()) {
                if (uniString.charAt(remotePoint + 2) != '/') {
                    uniString = uniString.substring(0, remotePoint) + new String(code)
                            + uniString.substring(remotePoint + 2, uniString.length());
                }
            } else {
                // A ':/' at the very end has nothing after it, so only the prefix and the
                // replacement remain.
                uniString = uniString.substring(0, remotePoint) + new String(code);
            }
            remotePoint = uniString.indexOf(searchString, orgIndexpos);
        }

        return uniString;
    }

}
