/*
 * Maps a device node from a GraphQL response to a Kotlin value and writes it back out, with one
 * shared field table. The companion's invoke reads each field through RESPONSE_FIELDS, Mapper
 * wraps invoke as a ResponseFieldMapper, and marshaller writes the same fields from the stored
 * properties in the same order.
 */
package com.lansavik.service.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader

data class DeviceInfo(
  val __typename: String = "DeviceNode",
  val deviceUuid: String,
  val fcmToken: String?,
  val type: String?,
  val name: String?,
  val osVersion: String?,
  val appVersion: String?
) : GraphqlFragment {
  override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
    writer.writeString(RESPONSE_FIELDS[0], __typename)
    writer.writeString(RESPONSE_FIELDS[1], deviceUuid)
    writer.writeString(RESPONSE_FIELDS[2], fcmToken)
    writer.writeString(RESPONSE_FIELDS[3], type)
    writer.writeString(RESPONSE_FIELDS[4], name)
    writer.writeString(RESPONSE_FIELDS[5], osVersion)
    writer.writeString(RESPONSE_FIELDS[6], appVersion)
  }

  companion object {
    /**
     * The boolean argument marks a field as optional. Only __typename and deviceUuid are required,
     * which matches the two non-null properties.
     */
    private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forString("deviceUuid", "deviceUuid", null, false, null),
        ResponseField.forString("fcmToken", "fcmToken", null, true, null),
        ResponseField.forString("type", "type", null, true, null),
        ResponseField.forString("name", "name", null, true, null),
        ResponseField.forString("osVersion", "osVersion", null, true, null),
        ResponseField.forString("appVersion", "appVersion", null, true, null)
    )

    /**
     * Selects the same seven fields, in the same order, as RESPONSE_FIELDS.
     */
    val FRAGMENT_DEFINITION: String = """fragment deviceInfo on DeviceNode {
  __typename
  deviceUuid
  fcmToken
  type
  name
  osVersion
  appVersion
}"""

    operator fun invoke(reader: ResponseReader): DeviceInfo {
      // Required fields use !!, so a response that lacks __typename or deviceUuid throws
      // NullPointerException here rather than building a partial object.
      val __typename = reader.readString(RESPONSE_FIELDS[0])!!
      val deviceUuid = reader.readString(RESPONSE_FIELDS[1])!!
      // Optional fields stay null when the response omits them or sends null.
      val fcmToken = reader.readString(RESPONSE_FIELDS[2])
      val type = reader.readString(RESPONSE_FIELDS[3])
      val name = reader.readString(RESPONSE_FIELDS[4])
      val osVersion = reader.readString(RESPONSE_FIELDS[5])
      val appVersion = reader.readString(RESPONSE_FIELDS[6])
      return DeviceInfo(
          __typename = __typename,
          deviceUuid = deviceUuid,
          fcmToken = fcmToken,
          type = type,
          name = name,
          osVersion = osVersion,
          appVersion = appVersion
      )
    }

    fun Mapper(): ResponseFieldMapper<DeviceInfo> = ResponseFieldMapper { responseReader ->
      invoke(responseReader)
    }
  }
}
