/*
 * Tests Json's handling of models built on BaseModel. Fields the model does not declare survive a
 * read and a write, a file store reads back what it wrote, and a line stream yields one model per
 * line.
 */
package flipboard.iterators

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File
import java.math.BigInteger

class JsonTest {
    class Model : BaseModel() {
        var name: String? = null
    }

    @Test
    fun roundTripKeepsUnknownFields() {
        Json.configure(Model::class.java)
        val list = Json.fromJsonList("""[{"name":"a","extra":{"n":1}}]""", object : TypeReference<List<Model>>() {})
        val model = list.single()
        assertEquals("a", model.name)
        // Fields outside the model land in unknownElements, with numbers read as BigInteger.
        assertEquals(BigInteger.ONE, (model.unknownElements["extra"] as Map<*, *>)["n"])
        model.name = "b"
        val again = Json.fromJson(Json.toJson(model), Model::class.java)
        assertEquals("b", again.name)
        assertEquals(BigInteger.ONE, (again.unknownElements["extra"] as Map<*, *>)["n"])
    }

    @Test
    fun fileStoreAndLineStream() {
        Json.configure(Model::class.java)
        // The temp file is deleted at once, so the first read finds no file and returns null.
        val file = File.createTempFile("store", ".json").apply { delete() }
        val store = JsonFileStore()
        assertNull(store.read(file, Model::class.java))
        store.write(file, Model().apply { name = "kept" })
        assertEquals("kept", store.read(file, Model::class.java).name)
        val lines = Json.streamJson("{\"name\":\"x\"}\n{\"name\":\"y\"}\n".byteInputStream(), Model::class.java)
        // The sequence ends when hasNext is false, giving the names in stream order.
        assertEquals(listOf("x", "y"), generateSequence { if (lines.hasNext()) lines.next().name else null }.toList())
        lines.close()
    }
}
