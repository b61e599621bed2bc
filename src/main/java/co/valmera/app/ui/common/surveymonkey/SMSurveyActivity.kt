package co.valmera.app.ui.common.surveymonkey

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.ValmeraApplication

/**
 * The store's survey (PARAM_SURVEY_MONKEY_HASH, PARAM_SURVEY_MONKEY_SCREEN): shows the survey
 * fragment the store prepared in ValmeraApplication.surveyFragment.
 */
class SMSurveyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val survey = ValmeraApplication.surveyFragment
        // With no prepared survey fragment, the screen closes at once.
        if (survey == null) {
            finish()
        } else if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, survey).commit()
        }
    }
}
