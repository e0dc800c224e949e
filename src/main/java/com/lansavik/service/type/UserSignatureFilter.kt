/*
 * Describes one filter object for a GraphQL query: field matches, "not equal" matches, in and
 * not-in lists on user, signature and record ids, a default flag, a signature gid, and nested
 * and/or/not filters. Every property is an Apollo Input that starts absent. When Apollo invokes
 * the marshaller, it writes only the defined properties under their wire keys. Nested filters are
 * written through their own marshallers, so a filter tree is serialized recursively.
 */
package com.lansavik.service.type

import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.InputType
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.InputFieldWriter

data class UserSignatureFilter(
  val userId: Input<Int> = Input.absent(),
  val userIdNe: Input<Int> = Input.absent(),
  val userIdIn: Input<List<Int>> = Input.absent(),
  val userIdNotIn: Input<List<Int>> = Input.absent(),
  val signatureId: Input<Int> = Input.absent(),
  val signatureIdNe: Input<Int> = Input.absent(),
  val signatureIdIn: Input<List<Int>> = Input.absent(),
  val signatureIdNotIn: Input<List<Int>> = Input.absent(),
  val default_: Input<Boolean> = Input.absent(),
  val defaultNe: Input<Boolean> = Input.absent(),
  val id: Input<String> = Input.absent(),
  val idNe: Input<String> = Input.absent(),
  val idIn: Input<List<String>> = Input.absent(),
  val idNotIn: Input<List<String>> = Input.absent(),
  val and: Input<List<UserSignatureFilter>> = Input.absent(),
  val or: Input<List<UserSignatureFilter>> = Input.absent(),
  val not: Input<UserSignatureFilter> = Input.absent(),
  val signatureGid: Input<String> = Input.absent()
) : InputType {
  /**
   * The lambda reads the properties only when Apollo calls it with a writer. Fields go out in the
   * order of the if blocks below. The defined check separates absent, which writes nothing, from a
   * defined Input, whose value may be null.
   */
  override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller { writer ->
    if (this.userId.defined) {
      writer.writeInt("userId", this@UserSignatureFilter.userId.value)
    }

    if (this.userIdNe.defined) {
      writer.writeInt("userIdNe", this@UserSignatureFilter.userIdNe.value)
    }

    if (this.userIdIn.defined) {
      // If a defined list is null, the let step hands null to writeList instead of a ListWriter.
      // If the list is empty, the ListWriter writes no items.
      writer.writeList("userIdIn", this@UserSignatureFilter.userIdIn.value?.let { value ->
        InputFieldWriter.ListWriter { listItemWriter ->
          value.forEach { item ->
            listItemWriter.writeInt(item)
          }
        }
      })
    }

    if (this.userIdNotIn.defined) {
      writer.writeList("userIdNotIn", this@UserSignatureFilter.userIdNotIn.value?.let { value ->
        InputFieldWriter.ListWriter { listItemWriter ->
          value.forEach { item ->
            listItemWriter.writeInt(item)
          }
        }
      })
    }

    if (this.signatureId.defined) {
      writer.writeInt("signatureId", this@UserSignatureFilter.signatureId.value)
    }

    if (this.signatureIdNe.defined) {
      writer.writeInt("signatureIdNe", this@UserSignatureFilter.signatureIdNe.value)
    }

    if (this.signatureIdIn.defined) {
      writer.writeList("signatureIdIn", this@UserSignatureFilter.signatureIdIn.value?.let { value ->
        InputFieldWriter.ListWriter { listItemWriter ->
          value.forEach { item ->
            listItemWriter.writeInt(item)
          }
        }
      })
    }

    if (this.signatureIdNotIn.defined) {
      writer.writeList("signatureIdNotIn", this@UserSignatureFilter.signatureIdNotIn.value?.let { value ->
        InputFieldWriter.ListWriter { listItemWriter ->
          value.forEach { item ->
            listItemWriter.writeInt(item)
          }
        }
      })
    }

    if (this.default_.defined) {
      // The Kotlin property is default_, but the key written is "default".
      writer.writeBoolean("default", this@UserSignatureFilter.default_.value)
    }

    if (this.defaultNe.defined) {
      writer.writeBoolean("defaultNe", this@UserSignatureFilter.defaultNe.value)
    }

    if (this.id.defined) {
      // The id fields, including each item in idIn and idNotIn, go through writeCustom with
      // CustomType.ID. signatureGid, by contrast, is written as a plain string.
      writer.writeCustom("id", CustomType.ID, this@UserSignatureFilter.id.value)
    }

    if (this.idNe.defined) {
      writer.writeCustom("idNe", CustomType.ID, this@UserSignatureFilter.idNe.value)
    }

    if (this.idIn.defined) {
      writer.writeList("idIn", this@UserSignatureFilter.idIn.value?.let { value ->
        InputFieldWriter.ListWriter { listItemWriter ->
          value.forEach { item ->
            listItemWriter.writeCustom(CustomType.ID, item)
          }
        }
      })
    }

    if (this.idNotIn.defined) {
      writer.writeList("idNotIn", this@UserSignatureFilter.idNotIn.value?.let { value ->
        InputFieldWriter.ListWriter { listItemWriter ->
          value.forEach { item ->
            listItemWriter.writeCustom(CustomType.ID, item)
          }
        }
      })
    }

    if (this.and.defined) {
      // Each child filter is written as an object through its own marshaller, so nesting depth on
      // the wire matches the Kotlin tree. For example, with and = [A, B], where A sets only userId
      // = 5 and B sets nothing, the output is an "and" list of two objects: one holding userId 5
      // and one with no fields.
      writer.writeList("and", this@UserSignatureFilter.and.value?.let { value ->
        InputFieldWriter.ListWriter { listItemWriter ->
          value.forEach { item ->
            listItemWriter.writeObject(item.marshaller())
          }
        }
      })
    }

    if (this.or.defined) {
      writer.writeList("or", this@UserSignatureFilter.or.value?.let { value ->
        InputFieldWriter.ListWriter { listItemWriter ->
          value.forEach { item ->
            listItemWriter.writeObject(item.marshaller())
          }
        }
      })
    }

    if (this.not.defined) {
      // A defined not holding null passes a null marshaller to writeObject. Otherwise the single
      // child filter is written through its own marshaller.
      writer.writeObject("not", this@UserSignatureFilter.not.value?.marshaller())
    }

    if (this.signatureGid.defined) {
      writer.writeString("signatureGid", this@UserSignatureFilter.signatureGid.value)
    }
  }
}
