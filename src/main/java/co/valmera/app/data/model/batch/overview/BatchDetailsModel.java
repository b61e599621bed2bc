package co.valmera.app.data.model.batch.overview;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

public class BatchDetailsModel {

    /** A live class card: its texts, its call to action and the viewer's rights. */
    public static class LiveCard {
        public String imageUrl, text, text2, eligibilityText;
        /**
         * Rights and eligibility are int flags, 1 for yes and 0 for no.
         */
        public int canEdit, canDelete, canStartnew, isLiveClassEligible, showRechargeButton;
        public Cta cta;
        public Emblem emblem, emblem2;
    }

    public static class Cta {
        public String text;
        public DeeplinkModel deeplink;
        /**
         * Boxed, so null when the field is absent.
         */
        public Integer isExistingSession;
    }

    public static class Emblem {
        public String text, iconUrl, color, bgColor;
    }
}
