/*
 * Checks that every resource pinned in src/main/res/values/public.xml has an R field holding the
 * same id, and that the compiled resources map that id back to the same entry name and type. A
 * regex pulls type, name and id from each tag, and each match is checked in turn.
 */
package online.rennoren.player

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The committed R.java and the resources compiled from res/ must agree, id by id. */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun everyPinnedRFieldResolvesToItsResource() {
        val resources = ApplicationProvider.getApplicationContext<Context>().resources
        // Only tags with exactly this attribute order and spacing match; other forms produce no
        // match.
        val pinned = Regex("""<public type="(\w+)" name="([\w.]+)" id="0x([0-9a-f]+)" />""")
            .findAll(File("src/main/res/values/public.xml").readText()).toList()
        for (match in pinned) {
            val (type, name, id) = match.destructured
            // Dotted names map to underscored field names on the nested class, so a name a.b is
            // read as field a_b of R$type.
            val field = Class.forName("online.rennoren.player.R\$$type").getField(name.replace('.', '_'))
            // The hex id is parsed as a Long and then narrowed, so ids of 0x80000000 and above
            // compare correctly as negative ints.
            assertEquals("R.$type.$name", id.toLong(16).toInt(), field.getInt(null))
            assertEquals(name, resources.getResourceEntryName(field.getInt(null)))
            assertEquals(type, resources.getResourceTypeName(field.getInt(null)))
        }
    }
}
