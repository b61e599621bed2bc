package co.valmera.app.ui.common.videostore.recommendCourse

import android.content.Context
import android.content.Intent
import co.valmera.app.ui.common.PlainActivity

class RecommendCourseActivity : PlainActivity() {
    companion object {
        @JvmStatic
        fun createIntent(context: Context, courseId: Int, name: String, title: String?, message: String?) =
            Intent(context, RecommendCourseActivity::class.java).putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", name).putExtra("PARAM_TITLE", title).putExtra("PARAM_MESSAGE", message)
    }
}
