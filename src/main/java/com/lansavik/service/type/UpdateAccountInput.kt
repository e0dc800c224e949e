/*
 * Builds a GraphQL input object for a partial account update and writes only the fields the caller
 * set. Every property defaults to absent, and the marshaller checks each one's defined flag before
 * writing it under its own key, so untouched fields are left out instead of being sent as null.
 */
package com.lansavik.service.type

import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.InputType
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.InputFieldWriter

data class UpdateAccountInput(
  val username: Input<String> = Input.absent(),
  val password: Input<String> = Input.absent(),
  val ewsUri: Input<String> = Input.absent(),
  val authType: Input<String> = Input.absent(),
  val provider: Input<String> = Input.absent(),
  val protocol: Input<String> = Input.absent(),
  val version: Input<String> = Input.absent(),
  val port: Input<Int> = Input.absent(),
  val encryption: Input<String> = Input.absent(),
  val subscriptionStatus: Input<Int> = Input.absent()
) : InputType {
  override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller { writer ->

     if (username.defined) {
      // A defined input may still hold a null value, which is passed to the writer, so an explicit
      // null stays distinct from an omitted field.
      writer.writeString("username", username.value)
    }
     if (password.defined) {
      writer.writeString("password", password.value)
    }
     if (ewsUri.defined) {
      writer.writeString("ewsUri", ewsUri.value)
    }
     if (authType.defined) {
      writer.writeString("authType", authType.value)
    }
     if (provider.defined) {
      writer.writeString("provider", provider.value)
    }
     if (protocol.defined) {
      writer.writeString("protocol", protocol.value)
    }
     if (version.defined) {
      writer.writeString("version", version.value)
    }
     if (port.defined) {
      // Port and subscriptionStatus are Int inputs, so they use writeInt; every other field uses
      // writeString.
      writer.writeInt("port", port.value)
    }
     if (encryption.defined) {
      writer.writeString("encryption", encryption.value)
    }
     if (subscriptionStatus.defined) {
      writer.writeInt("subscriptionStatus", subscriptionStatus.value)
    }
      }
}
