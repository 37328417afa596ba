package io.jalvibex.proximity

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.parse.ParseQuery
import com.parse.ParseUser
import io.jalvibex.proximity.model.Country
import io.jalvibex.proximity.model.Customer
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Data the tests start from, made on the backend stand-in the way the app makes it. */
object Fixtures {

    val state = File(System.getenv("PARSE_STANDIN_STATE") ?: "/tmp/tokotown-parse-standin")

    fun newEmail(prefix: String = "merchant") = "$prefix${System.nanoTime()}@shop.example"

    /** A signed-up merchant (user + Customer linked as proxyCustomers), logged in, e-mail verified. */
    fun merchant(countryCode: String = "ID", verified: Boolean = true): ParseUser {
        // a new run of the app: no broadcast receivers of the screens of earlier tests
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        ParseUser.logOut()
        val email = newEmail()
        val user = ParseUser()
        user.username = email
        user.email = email
        user.setPassword(PASSWORD)
        user.put("isCheckPhone", true)
        user.put("isBlock", false)
        user.signUp()
        val customer = Customer()
        customer.name = "Sari"
        customer.familyName = "Wijaya"
        customer.businessName = "Kopi Sari"
        customer.email = email
        customer.country = ParseQuery.getQuery(Country::class.java).whereEqualTo("code", countryCode).first
        customer.save()
        user.put("fullname", "Sari Wijaya")
        user.put("proxyCustomers", customer)
        user.save()
        if (verified) verifyEmail(email)
        return user
    }

    /** The mails the stand-in wrote for [to], oldest first. */
    fun mails(to: String): List<JSONObject> = lines("mails.jsonl").filter { it.optString("to") == to }

    fun lines(name: String): List<JSONObject> {
        val f = File(state, name)
        return if (f.exists()) f.readLines().filter { it.isNotBlank() }.map { JSONObject(it) } else emptyList()
    }

    /** Opens the verification link of the last mail sent to [email], as the user does. */
    fun verifyEmail(email: String) {
        val link = mails(email).last { it.optString("kind") == "verify_email" }.getString("link")
        (URL(link).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false; responseCode; disconnect() }
        ParseUser.getCurrentUser()?.fetch()
    }

    /** The backend stand-in by REST with the master key: test setup only (the backend or operator side's part). */
    fun rest(method: String, path: String, body: JSONObject? = null): JSONObject {
        val c = URL("http://127.0.0.1:1337/parse$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("X-Parse-Application-Id", "tokotownPro")
        c.setRequestProperty("X-Parse-Master-Key", "tokotownProMaster")
        c.setRequestProperty("Content-Type", "application/json")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    const val PASSWORD = "secret123"
}
