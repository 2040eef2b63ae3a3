package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.db.LocalizedModel;

/**
 * A record of the app's own types (or an item inside one) whose texts are kept per language in
 * i18n, each entry read as T.
 */
public abstract class AMVersionedModel<T> extends LocalizedModel<T> {
	/**
	 * byLanguageClass names T for the reader of subclasses; Jackson already takes it from the
	 * subclass's type argument, so it is not kept.
	 */
	protected AMVersionedModel(Class<T> byLanguageClass) {
	}
}
