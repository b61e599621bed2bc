package app

import co.lynde.lfrnc.R

object ViewIds {
    val rv_footer = R.id.rv_footer
    val ll_zoom_live = R.id.ll_zoom_live
}
