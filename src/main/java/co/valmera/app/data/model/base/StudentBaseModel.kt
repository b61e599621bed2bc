/*
 * A student's id and optional name; parent login lists its children this way.
 */
package co.valmera.app.data.model.base

class StudentBaseModel(val studentId: Int, val name: String?)
