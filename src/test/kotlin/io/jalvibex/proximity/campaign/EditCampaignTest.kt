/*
 * Drives the campaign edit screen under Robolectric from start to finish. A merchant's in-store
 * campaign with four photos is opened from its campaign screen, every field is changed, and the
 * saved campaign is reloaded and checked field by field. The edit activity and the screens it
 * starts (offer list, image picker, cropper) are built by hand from the intents the edit screen
 * records, and their results go back through its shadow. Each started activity must therefore be
 * taken in the order the screen starts it. The CampaignData session is logged out after each test.
 */
package io.jalvibex.proximity.campaign

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.opensooq.supernova.gligar.ui.ImagePickerActivity
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.EditCampaignActivity
import io.jalvibex.proximity.activity.OfferDescriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class EditCampaignTest {

    @After
    fun logout() = CampaignData.logout()

    /**
     * The six photo slots of the edit screen, in display order; shown counts the visible ones,
     * which is how the test reads how many photos the screen holds.
     */
    private val slots = listOf(R.id.photo_multiple_layout_image_1, R.id.photo_multiple_layout_image_2, R.id.photo_multiple_layout_image_3,
        R.id.photo_multiple_layout_image_4, R.id.photo_multiple_layout_image_5, R.id.photo_multiple_layout_image_6)

    private fun shown(a: Activity) = slots.count { a.findViewById<View>(it).visibility == View.VISIBLE }

    /**
     * True once no fragment tagged loadingDialog remains, polled through AppRun.waitFor with 30 as
     * its limit; callers assert on it because false means an upload never finished.
     */
    private fun idle(a: EditCampaignActivity) = AppRun.waitFor(30) { a.supportFragmentManager.findFragmentByTag("loadingDialog") == null }

    /** The picker answers with a real image file, as the user's pick does. */
    private fun pick(edit: EditCampaignActivity, file: String) {
        // Takes the request the edit screen started last, so the click that opens the picker must
        // come right before this call.
        val request = shadowOf(edit).nextStartedActivityForResult
        assertEquals(ImagePickerActivity::class.java.name, request.intent.component!!.className)
        // The answer carries the file path under the "images" key as a one-element array.
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("images", arrayOf(file)))
    }

    /** J27: Edit from the campaign screen: brief, offer (picked), value, a cropped cover, a photo added and one deleted; Save. */
    @Test
    fun editCampaign() {
        CampaignData.merchant()
        val c = CampaignData.inStore("Weekend brunch", "start", photos = 4)
        val oldCover = c.coverMedia!!.objectId
        val oldPhotos = c.medias!!.map { it.objectId }
        val screen = CampaignData.open(AppRun.launch(), "Weekend brunch")
        screen.findViewById<View>(R.id.campaign_button_edit_campaign).performClick()
        // The edit screen is built from the intent the campaign screen started, so it opens on the
        // campaign passed in that intent.
        val ctl = Robolectric.buildActivity(EditCampaignActivity::class.java, shadowOf(screen).nextStartedActivity).setup()
        val edit = ctl.get()
        val brief = edit.findViewById<EditText>(R.id.edit_campaign_edit_text_brief)
        val offer = edit.findViewById<EditText>(R.id.edit_campaign_edit_text_offer_description)
        val value = edit.findViewById<EditText>(R.id.edit_campaign_edit_text_offer_value)
        assertEquals(listOf("Tag the shop and show the latte art", "Free latte and croissant", "75000"), listOf(brief, offer, value).map { it.text.toString() })
        // Four visible slots match the four photos the fixture made.
        assertEquals(4, shown(edit))

        // harmless mistakes: the value left empty, or beyond Int, is refused
        for (wrong in listOf("", "3000000000")) {
            value.setText(wrong)
            edit.findViewById<View>(R.id.edit_campaign_button_save_changes).performClick()
            assertEquals("Value Empty", CampaignData.title())
            CampaignData.dialog().dismiss()
        }

        brief.setText("Show our new brunch menu")
        value.setText("90000")
        edit.findViewById<View>(R.id.edit_campaign_button_offer_description).performClick()
        // Pausing the edit screen while the offer list is in front, and resuming it after the list
        // finishes, gives it the lifecycle of a real activity switch; the chosen offer must show
        // once it resumes.
        ctl.pause()
        val offers = Robolectric.buildActivity(OfferDescriptionActivity::class.java, shadowOf(edit).nextStartedActivity).setup().get()
        val list = offers.findViewById<RecyclerView>(R.id.offer_description_recycler_view)
        fun offerRow() = CampaignData.rows(list).firstOrNull { it.findViewById<TextView>(R.id.item_offer_description_text).text.contains("30% off") }
        // Offer rows load asynchronously, so the row is looked up again after the wait rather than
        // held from before it.
        assertTrue(AppRun.waitFor { offerRow() != null })
        offerRow()!!.findViewById<View>(R.id.item_offer_description_button).performClick()
        assertTrue(offers.isFinishing)
        ctl.resume()
        assertEquals("30% off the bill for one story", offer.text.toString())

        edit.findViewById<View>(R.id.edit_campaign_button_add_cover).performClick()
        pick(edit, CampaignData.imageFile("cover", Color.MAGENTA, 1200, 900))
        // After the cover is picked, the edit screen starts the cropper as a second for-result
        // request; the cropper's result code and intent are passed back unchanged.
        val cropRequest = shadowOf(edit).nextStartedActivityForResult
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest.intent).setup().get()
        crop.window.decorView.findViewWithTag<View>("crop_button").performClick()
        shadowOf(edit).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        assertTrue(idle(edit))

        edit.findViewById<View>(R.id.photo_multiple_button_add_photo).performClick()
        pick(edit, CampaignData.imageFile("photo", Color.CYAN))
        // Four photos plus the added one fill five slots, and the upload must also finish before
        // the limit is tried.
        assertTrue(AppRun.waitFor(30) { shown(edit) == 5 } && idle(edit))
        // a sixth photo is refused
        while (shadowOf(edit).nextStartedActivityForResult != null) Unit
        edit.findViewById<View>(R.id.photo_multiple_button_add_photo).performClick()
        assertEquals("Medias Limit Reached", CampaignData.title())
        assertNull(shadowOf(edit).nextStartedActivityForResult)
        CampaignData.dialog().dismiss()
        // Closing the first slot removes the oldest photo and leaves four.
        edit.findViewById<View>(R.id.photo_multiple_button_close_1).performClick()
        assertEquals(4, shown(edit))

        edit.findViewById<View>(R.id.edit_campaign_button_save_changes).performClick()
        assertTrue(AppRun.waitFor { CampaignData.dialog().isShowing && CampaignData.title() == "Infos Updated" })
        val saved = CampaignData.reload(c)
        assertEquals("Show our new brunch menu", saved.moreInfos)
        assertEquals(90000, saved.priceValue)
        // Picking a listed offer saves a pointer to that offer and leaves no typed offer text on
        // the campaign.
        assertEquals("30% off the bill for one story", saved.offerDescription!!.fetchIfNeeded<io.jalvibex.proximity.model.Offer>().title)
        assertFalse(saved.has("offerDescriptionManual"))
        // The cover is replaced: 1200 x 900 cropped to 16:9 keeps the width and gives 1200 * 9 /
        // 16 = 675 in height.
        assertNotEquals(oldCover, saved.coverMedia!!.objectId)
        val cover = saved.coverMedia!!.fetchIfNeeded<io.jalvibex.proximity.models.Media>()
        assertEquals(listOf(1200, 675), listOf(cover.width, cover.height))
        val photos = saved.medias!!.map { it.objectId }
        // The three kept photos are the old ones after the first, in their old order, and the new
        // photo is fourth.
        assertEquals(oldPhotos.drop(1), photos.take(3))
        assertEquals(4, photos.size)
        // The neutral button of the "Infos Updated" dialog closes the edit screen.
        CampaignData.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertTrue(AppRun.waitFor { edit.isFinishing })
    }
}
