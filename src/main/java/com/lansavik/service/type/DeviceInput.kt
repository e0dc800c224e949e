/*
 * Describes a device as a GraphQL input object with seven optional string fields, which Apollo
 * serializes through the marshaller below.
 */
package com.lansavik.service.type

import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.InputType
import com.apollographql.apollo.api.internal.InputFieldMarshaller

data class DeviceInput(
  val deviceUuid: Input<String> = Input.absent(),
  val fcmToken: Input<String> = Input.absent(),
  val os: Input<String> = Input.absent(),
  val type: Input<String> = Input.absent(),
  val name: Input<String> = Input.absent(),
  val osVersion: Input<String> = Input.absent(),
  val appVersion: Input<String> = Input.absent()
) : InputType {
  /**
   * Fields are written in declaration order and only when their Input is defined, so
   * Input.absent() leaves the key out, while a defined Input holding null is still passed to the
   * writer.
   */
  override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller { writer ->
    if (deviceUuid.defined) {
      writer.writeString("deviceUuid", deviceUuid.value)
    }
    if (fcmToken.defined) {
      writer.writeString("fcmToken", fcmToken.value)
    }
    if (os.defined) {
      writer.writeString("os", os.value)
    }
    if (type.defined) {
      writer.writeString("type", type.value)
    }
    if (name.defined) {
      writer.writeString("name", name.value)
    }
    if (osVersion.defined) {
      writer.writeString("osVersion", osVersion.value)
    }
    if (appVersion.defined) {
      writer.writeString("appVersion", appVersion.value)
    }
  }
}
