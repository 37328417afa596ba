/*
 * Looks up localized strings for Android widgets and plain strings from a list of MultiLanguageNew
 * entries, matched either by source text or by tag, for the current language code and optional
 * country. The widget helpers and the translate overloads all go through the private
 * getTranslation. That method tries the entry's translate list first, then its translateHTML list,
 * then the entry's english field, and finally returns the input string. codeLanguage and country
 * are read on every lookup, so set them before translating. getTranslationHTML and
 * getTranslationNormal apply similar matching to a list passed in by the caller.
 */
package io.jalvibex.proximity.webservices

import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import io.jalvibex.proximity.model.Country
import io.jalvibex.proximity.model.MultiLanguageNew
import io.jalvibex.proximity.model.Translations
import io.jalvibex.proximity.model.TranslationsHTML

class ParseTranslationAPI(listTranslations : List<MultiLanguageNew>) {

    val TAG = "ParseTranslationAPI"
    val translations = listTranslations
    /**
     * Compared case-insensitively, so a stored "EN" still matches "en".
     */
    var codeLanguage = "en"
    /**
     * While null, lookups ignore country and accept any entry in the current language.
     */
    var country: Country?=null

    /**
     * The widget's visible text is the lookup key; if no entry has that exact text, the text is
     * set back unchanged.
     */
    fun translateEditText(editText: EditText){
        val text = editText.text.toString()
        editText.setText(getTranslation(text, false))
    }

    fun translateEditTextHint(editText: EditText){
        val text = editText.hint.toString()
        editText.setHint(getTranslation(text, false))
    }

    fun translateTextView(textView: TextView){
        val text = textView.text.toString()
        textView.setText(getTranslation(text, false))
    }

    fun translateButton(button: Button){
        val text = button.text.toString()
        button.setText(getTranslation(text, false))
    }

    fun translateEditText(editText: EditText, tag: String){
        val text = getTranslation(tag, true)
        // getTranslation returns its input on a miss, so getting the tag back counts as not found.
        // A real translation that equals the tag is treated the same way.
        if (text != tag){
            editText.setText(text)
        } else {
            // uses normal text since text is not found
            val text1 = editText.text.toString()
            editText.setText(text1)
        }
    }

    fun translateEditTextHint(editText: EditText, tag: String){
        val text = getTranslation(tag, true)
        if (text != tag){
            editText.setHint(text)
        } else {
            // uses normal text since text is not found
            val text1 = editText.hint.toString()
            editText.setHint(text1)
        }
    }

    fun translateTextView(textView: TextView, tag:String){
        val text = getTranslation(tag, true)
        if (text != tag){
            textView.setText(text)
        } else {
            // uses normal text since text is not found
            val text1 = textView.text.toString()
            textView.setText(text1)
        }
    }

    fun translateButton(button: Button, tag:String){
        val text = getTranslation(tag, true)
        if (text != tag){
            button.setText(text)
        } else {
            // uses normal text since text is not found
            val text1 = button.text.toString()
            // Unlike the other tag overloads, this fallback looks up the button's current text as
            // a tag, not as source text.
            button.setText(getTranslation(text1, true))
        }
    }

    fun translate(text:String ):String {
        return translate(text,false)
    }

    fun translate(text:String, isTag:Boolean):String {
        return getTranslation(text, isTag)
    }

    fun translate(text:String, tag: String):String {
        // Example: translate("Hello", "greeting") returns the "greeting" tag's translation if one
        // exists; otherwise it looks up entries whose text is "Hello".
        val translated = translate(tag, true)
        return if (!translated.isNullOrEmpty() && translated != tag){
            translated
        } else {
            // uses normal text since text is not found
            translate(text, false)
        }
    }

    fun setLanguage(code:String){
        codeLanguage = code
    }

    private fun getTranslation(text:String, isTag:Boolean):String {
        Log.d(TAG, "getTranslation() :: text = " + text + " / isTag = " + isTag + " / code language = " + codeLanguage)

        var translation: String? = null

        // find returns only the first entry with an equal tag or text, so any later duplicates are
        // never used.
        val translate = if (isTag) {
            translations.find { t -> t.tag == text }
        } else {
            translations.find { t -> t.text == text }
        }
        // if translation with object is available, use it, else use translations HTML
        if (translate?.translate!=null && !translate.translate.isNullOrEmpty()){
            Log.d(TAG, "getTranslation() :: text = " + text + " / isTag = " + isTag + " / code language = " + codeLanguage + " -> translate object loaded")
            // forEach has no break, so when several items match, the last one wins. With two "fr"
            // items, the second one's content is returned.
            translate.translate!!.forEach {
                if (it.language.equals(codeLanguage,true)) {
                    // The country filter applies only when the entry is flagged country-specific
                    // and a country is set. Then an item without a country never matches.
                    if (translate.isCountrySpecific && country!=null){
                        if (it.country!=null && it.country == country) {
                            translation = it.content
                            Log.d(TAG, "getTranslation() :: text = " + text + " / isTag = " + isTag + " / code language = " + codeLanguage + " -> translation specific country found = " + translation)
                        }
                    } else {
                        translation = it.content
                        Log.d(TAG, "getTranslation() :: text = " + text + " / isTag = " + isTag + " / code language = " + codeLanguage + " -> translation found = " + translation)
                    }
                }
            }
            // If no item matched, or the match had empty content, this falls back to the english
            // field and then to the input text.
            if (translation.isNullOrEmpty()){
                translation = translate.english
            }
            if (translation.isNullOrEmpty()){
                translation = text
            }
        } else if (translate?.translateHTML!=null && !translate.translateHTML.isNullOrEmpty()) {
            Log.d(TAG, "getTranslation() :: text = " + text + " / isTag = " + isTag + " / code language = " + codeLanguage + " -> translate HTML object loaded")
            translate.translateHTML!!.forEach {
                if (it.language.equals(codeLanguage,true)) {
                    if (translate.isCountrySpecific && country!=null){
                        if (it.country!=null && it.country == country) {
                            translation = it.content
                        }
                    } else {
                        translation = it.content
                    }
                }
            }
            if (translation.isNullOrEmpty()){
                translation = translate.english
            }
        }

        // Reached with null when no entry matched at all, which returns the input unchanged.
        return if (translation.isNullOrEmpty()){
            text
        } else {
            translation!!
        }
    }

    /**
     * Here the country check ignores isCountrySpecific. It applies whenever both country and the
     * item's country are non-null, so an item with no country matches for any country. The last
     * match wins.
     */
    fun getTranslationHTML(translationsHTML: List<TranslationsHTML>?, text:String):String{

        var translation: String? = null

        if (!translationsHTML.isNullOrEmpty()){
            translationsHTML.forEach {
                if (it.language.equals(codeLanguage,true)) {
                    if (country!=null && it.country !=null){
                        if (it.country == country) {
                            translation = it.content
                        }
                    } else {
                        translation = it.content
                    }
                }
            }
        }

        return if (translation.isNullOrEmpty()){
            text
        } else {
            translation!!
        }
    }
    /**
     * Unlike getTranslationHTML, once country is set, items without a country never match. A list
     * with only countryless items then yields the input text.
     */
    fun getTranslationNormal(translationsNormal: List<Translations>?, text:String ):String{

        var translation: String? = null

        if (!translationsNormal.isNullOrEmpty()){
            translationsNormal.forEach {
                if (it.language.equals(codeLanguage,true)) {
                    if (country!=null){
                        if (it.country!=null && it.country == country){
                            translation = it.content
                        }
                    } else {
                        translation = it.content
                    }
                }
            }
        }

        return if (translation.isNullOrEmpty()){
            text
        } else {
            translation!!
        }
    }

}
