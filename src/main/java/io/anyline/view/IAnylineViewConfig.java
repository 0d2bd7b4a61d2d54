/*
 * Lets a view config fill itself from a Context and JSON.
 */
package io.anyline.view;

import android.content.Context;

import org.json.JSONObject;

public interface IAnylineViewConfig {

    void init(Context context, JSONObject jsonConfig);
}
