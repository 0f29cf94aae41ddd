/*
 * Lists the document kinds a capture can hold, each with a local storage key, a backend document
 * type name, title and description string resources, and a required flag. FRONT_ID, BACK_ID and
 * AGREEMENT are required, and the other three are optional. uriKey and sourceKey build the
 * preference keys from storageKey, so FRONT_ID uses front_id_uri and front_id_source. Changing a
 * storageKey leaves documents already saved under the old keys unreachable. The order of the
 * constants sets the order in which values() is walked by callers.
 */
package lk.kulunu.kulunupayguard.manager;

enum DocumentSlot {
    FRONT_ID("front_id", "front_national_id", R.string.document_slot_front_id, R.string.document_slot_front_id_description, true),
    BACK_ID("back_id", "back_national_id", R.string.document_slot_back_id, R.string.document_slot_back_id_description, true),
    AGREEMENT("agreement", "agreement_document", R.string.document_slot_agreement, R.string.document_slot_agreement_description, true),
    EXTRA_1("extra_1", "extra_document_1", R.string.document_slot_extra_1, R.string.document_slot_extra_1_description, false),
    EXTRA_2("extra_2", "extra_document_2", R.string.document_slot_extra_2, R.string.document_slot_extra_2_description, false),
    GUARANTOR("guarantor", "guarantor_agreement", R.string.document_slot_guarantor, R.string.document_slot_guarantor_description, false);

    final String storageKey;
    final String backendDocumentType;
    final int titleResId;
    final int descriptionResId;
    final boolean required;

    DocumentSlot(String storageKey, String backendDocumentType, int titleResId, int descriptionResId, boolean required) {
        this.storageKey = storageKey;
        this.backendDocumentType = backendDocumentType;
        this.titleResId = titleResId;
        this.descriptionResId = descriptionResId;
        this.required = required;
    }

    String uriKey() {
        return storageKey + "_uri";
    }

    String sourceKey() {
        return storageKey + "_source";
    }
}
