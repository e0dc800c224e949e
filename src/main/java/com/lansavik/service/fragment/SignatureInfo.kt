/*
 * Reads and writes a signature node from a GraphQL response in the same way as the device
 * fragment, but its id is a custom scalar. Every field is required, so the class holds only
 * non-null properties.
 */
package com.lansavik.service.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.lansavik.service.type.CustomType

data class SignatureInfo(
  val __typename: String = "SignatureNode",
  val id: String,
  val title: String,
  val content: String
) : GraphqlFragment {
  override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
    writer.writeString(RESPONSE_FIELDS[0], __typename)
    // The cast is needed because RESPONSE_FIELDS is typed as the base ResponseField, while
    // writeCustom takes a CustomTypeField. Index 1 is the entry built with forCustomType.
    writer.writeCustom(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField, id)
    writer.writeString(RESPONSE_FIELDS[2], title)
    writer.writeString(RESPONSE_FIELDS[3], content)
  }

  companion object {
    private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forCustomType("id", "id", null, false, CustomType.ID, null),
        ResponseField.forString("title", "title", null, false, null),
        ResponseField.forString("content", "content", null, false, null)
    )

    val FRAGMENT_DEFINITION: String = """fragment signatureInfo on SignatureNode {
  __typename
  id
  title
  content
}"""

    operator fun invoke(reader: ResponseReader): SignatureInfo {
      val __typename = reader.readString(RESPONSE_FIELDS[0])!!
      // readCustomType converts the ID scalar through the adapter for CustomType.ID, which is read
      // here as a String. A null in any of these four fields ends in a NullPointerException from
      // !!.
      val id = reader.readCustomType<String>(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField)!!
      val title = reader.readString(RESPONSE_FIELDS[2])!!
      val content = reader.readString(RESPONSE_FIELDS[3])!!
      return SignatureInfo(
          __typename = __typename,
          id = id,
          title = title,
          content = content
      )
    }

    fun Mapper(): ResponseFieldMapper<SignatureInfo> = ResponseFieldMapper { responseReader ->
      invoke(responseReader)
    }
  }
}
