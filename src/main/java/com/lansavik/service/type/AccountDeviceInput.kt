/*
 * Describes the GraphQL input for a device's account settings; Apollo's marshaller writes only
 * fields whose Input is defined, so absent ones stay out of the request.
 */
package com.lansavik.service.type

import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.InputType
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.InputFieldWriter

data class AccountDeviceInput(
  val active: Input<Boolean> = Input.absent(),
  val folderList: Input<List<String>> = Input.absent()
) : InputType {
  override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller { writer ->
    if (active.defined) {
      writer.writeBoolean("active", active.value)
    }
    if (folderList.defined) {
      // A defined but null folderList hands writeList null instead of a list writer; otherwise
      // each string is written in list order.
      writer.writeList("folderList", folderList.value?.let { it ->
        InputFieldWriter.ListWriter { listItemWriter ->
          it.forEach { it ->
            listItemWriter.writeString(it)
          }
        }
      })
    }
  }
}
