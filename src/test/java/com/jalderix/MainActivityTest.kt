package com.jalderix

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment

import com.jalderix.services.ForegroundService
import com.jalderix.services.ServiceFlags

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppHost() {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val storage = Environment.getExternalStorageDirectory()

    private fun call(method: String, arguments: Any? = null) = call(activity, method, arguments)

    private fun file(path: String, size: Int) =
        File(storage, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    @Test
    fun opensRecordsItselfAndStartsTheService() {
        assertSame(activity, ServiceFlags.getMainActivity())
        val started = shadowOf(app).nextStartedService
        assertEquals(ForegroundService::class.java.name, started.component!!.className)

        controller.destroy()
        assertNull(ServiceFlags.getMainActivity())
    }

    @Test
    fun whatsappMediaStatsSizesAndCountsEachFolder() {
        file("WhatsApp/Media/WhatsApp Images/a.jpg", 10)
        file("WhatsApp/Media/WhatsApp Images/Sent/b.jpg", 5)
        file("WhatsApp/Media/WhatsApp Voice Notes/202612/c.opus", 7)
        file("WhatsApp/Media/WhatsApp Profile Photos/d.jpg", 3)
        file("WhatsApp/Media/WhatsApp Stickers/e.webp", 4)

        val expected = mapOf<String, Any>(
            "images_size" to 15L, "notes_size" to 7L, "profile_size" to 3L, "stickers_size" to 4L,
            "total_size" to 29L, "total_count" to 4,
        )
        assertEquals(expected, call("whatsappMediaStats"))
    }

    @Test
    fun telegramMediaStatsSizesAndCountsTheFolder() {
        file("Telegram/Telegram Video/a.mp4", 20)
        file("Telegram/Telegram Images/b.jpg", 2)

        assertEquals(mapOf<String, Any>("telegram_size" to 22L, "telegram_count" to 2), call("telegramMediaStats"))
    }

    @Test
    fun installedAppsLeavesOutSystemApps() {
        fun install(name: String, label: String, flags: Int) = shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply {
                    packageName = name
                    nonLocalizedLabel = label
                    this.flags = flags
                }
            })
        install("org.example.notes", "Notes", 0)
        install("org.example.system", "System", ApplicationInfo.FLAG_SYSTEM)

        @Suppress("UNCHECKED_CAST")
        val apps = call("installedApps") as List<Map<String, String>>
        assertTrue(apps.contains(mapOf("package" to "org.example.notes", "name" to "Notes")))
        assertFalse(apps.any { it["package"] == "org.example.system" })
    }

    @Test
    fun videoAndAudioFilesComeFromMediaStore() {
        Robolectric.buildContentProvider(Media::class.java).create("media")

        assertEquals(listOf(mapOf("path" to "/sdcard/Movies/a.mp4", "size" to 300L)), call("videoFiles"))
        assertEquals(listOf(mapOf("path" to "/sdcard/Music/b.mp3", "size" to 40L)), call("audioFiles"))
    }

    @Test
    fun storagePathsAreTheVolumeRoots() {
        @Suppress("UNCHECKED_CAST")
        val paths = call("storagePaths") as List<String>
        assertEquals(1, paths.size)
        assertTrue(app.getExternalFilesDir(null)!!.absolutePath.startsWith(paths[0] + "/Android/data/"))
    }

    @Test
    fun deleteFilesTellsWhetherAllWent() {
        val a = file("Download/a.bin", 1)
        val b = file("Download/b.bin", 1)

        assertEquals(true, call("deleteFiles", listOf(a.path)))
        assertEquals(false, call("deleteFiles", listOf(File(storage, "missing").path, b.path)))
        assertFalse(a.exists() || b.exists())
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        assertSame(NOT_IMPLEMENTED, call("cleanEverything"))
    }

    /** MediaStore as the host has it: one video and one audio file. */
    class Media : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            val cursor = MatrixCursor(projection)
            when (uri.pathSegments[1]) {
                "video" -> cursor.addRow(arrayOf("/sdcard/Movies/a.mp4", 300L))
                "audio" -> cursor.addRow(arrayOf("/sdcard/Music/b.mp3", 40L))
            }
            return cursor
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
