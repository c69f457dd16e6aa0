/*
 * Reads and writes RegistrationRequest as a JSON object with the keys profile_key, client_name and
 * client_type, all three non-null strings handled by one shared String adapter. fromJson walks the
 * object once, keeping each value in a local. When client_type arrives it also clears a bit in
 * mask0. After the object closes, it either calls the constructor directly or, when client_type
 * was absent, calls a constructor found by reflection so that the class's own default fills that
 * field. toJson writes all three keys and refuses a null value.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RegistrationRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RegistrationRequest>() {
    /**
     * The position in this list is the index selectName returns, and the when branches in fromJson
     * match it: 0 is profile_key, 1 is client_name and 2 is client_type.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("profile_key", "client_name",
            "client_type")

    /**
     * One String adapter serves all three fields, since each of them is a non-null String.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "profileKey")

    @Volatile
    private var constructorRef: Constructor<RegistrationRequest>? = null

    /**
     * The capacity 41 is the exact length of the result: 21 characters of prefix, 19 for the class
     * name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("RegistrationRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): RegistrationRequest {
        var profileKey: String? = null
        var clientName: String? = null
        var clientType: String? = null
        // Bit 2 tracks clientType; a set bit means it is absent and its default applies.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present with a JSON null value throws at once. An absent key is
                // only reported after the object ends.
                0 -> profileKey = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("profileKey", "profile_key", reader)
                1 -> clientName = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("clientName", "client_name", reader)
                2 -> {
                    clientType = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("clientType", "client_type", reader)
                    // 0xfffffffb is -1 with bit 2 cleared, so mask0 becomes -5 and records that
                    // client_type was given. A repeated client_type key just clears the same bit
                    // again, and the last value wins.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName alone would leave the value unread. skipValue consumes it,
                    // including any nested object or array, so the loop resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // mask0 equals 0xfffffffb only when client_type was read, because bit 2 is the only bit
        // ever cleared. For the same reason the cast below cannot meet a null. In both branches a
        // missing profile_key or client_name throws missingProperty.
        return if (mask0 == 0xfffffffb.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            RegistrationRequest(
                profileKey = profileKey ?: throw Util.missingProperty("profileKey", "profile_key", reader),
                clientName = clientName ?: throw Util.missingProperty("clientName", "client_name", reader),
                clientType = clientType as String
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<RegistrationRequest> = this.constructorRef ?:
            RegistrationRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The arguments are the three fields, then the mask, whose set bit 2 tells the
            // constructor to replace the null clientType with its default, then null for the
            // marker parameter.
            localConstructor.newInstance(
                profileKey ?: throw Util.missingProperty("profileKey", "profile_key", reader),
                clientName ?: throw Util.missingProperty("clientName", "client_name", reader),
                clientType,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: RegistrationRequest?) {
        if (value == null) {
            // A null value is refused rather than written as JSON null. Callers that need nullable
            // values wrap this adapter with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Every field is written, including client_type when it holds its default, so a round trip
        // always yields all three keys.
        writer.beginObject()
        writer.name("profile_key")
        stringAdapter.toJson(writer, value.profileKey)
        writer.name("client_name")
        stringAdapter.toJson(writer, value.clientName)
        writer.name("client_type")
        stringAdapter.toJson(writer, value.clientType)
        writer.endObject()
    }
}
