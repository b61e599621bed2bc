/*
 * A `PlainActivity` whose static `createIntent` puts the course id, the course name, a title, the
 * permission list and the `canEdit` number into its start extras.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview.permissions

import android.content.Context
import android.content.Intent
import co.valmera.app.ui.common.PlainActivity

class CourseResellPermissionsActivity : PlainActivity() {
    companion object {
        @JvmStatic
        fun createIntent(context: Context, courseId: Int, name: String, title: String, permissions: ArrayList<String>, canEdit: Int) =
            Intent(context, CourseResellPermissionsActivity::class.java).putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", name).putExtra("PARAM_TITLE", title)
                .putExtra("PARAM_PERMISSIONS", permissions).putExtra("PARAM_CAN_EDIT", canEdit)
    }
}
