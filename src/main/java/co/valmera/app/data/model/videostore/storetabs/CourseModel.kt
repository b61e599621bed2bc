package co.valmera.app.data.model.videostore.storetabs

/** A course of the store; the price is in paise. */
class CourseModel(val id: Int, val name: String?, val price: Long)
