/*
 * Maps the GraphQL scalars GenericScalar and ID to the Kotlin classes Apollo uses for them: Any
 * and String.
 */
package com.lansavik.service.type

import com.apollographql.apollo.api.ScalarType

enum class CustomType(
  private val typeName: String,
  private val className: String
) : ScalarType {
  GENERICSCALAR("GenericScalar", "kotlin.Any"),
  ID("ID", "kotlin.String");

  override fun typeName(): String = typeName

  override fun className(): String = className
}
