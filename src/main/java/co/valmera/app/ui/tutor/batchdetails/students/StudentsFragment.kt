package co.valmera.app.ui.tutor.batchdetails.students

import androidx.fragment.app.Fragment

/** The students tab of a batch's details; TAB_NAME names it in param_open_tab. */
class StudentsFragment : Fragment() {
    /**
     * Changing TAB_NAME breaks any param_open_tab that still carries the old value.
     */
    companion object {
        const val TAB_NAME = "students"
    }
}
