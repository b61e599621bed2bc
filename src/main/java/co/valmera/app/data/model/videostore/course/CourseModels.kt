package co.valmera.app.data.model.videostore.course

/**
 * The defaults let it be built empty; id reads 0 until set.
 */
class CourseBaseModel(var id: Int = 0, var name: String? = null)

/** A card under the overview; a card with a course opens it. */
class CourseFooterModel(var title: String? = null, var text: String? = null, var course: CourseBaseModel? = null)

class CourseListModel {
    class CourseList
}
