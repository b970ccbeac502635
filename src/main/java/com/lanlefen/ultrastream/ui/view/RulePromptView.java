/*
 * Shows a rule hint under an input field. It inflates a note layout, and showRulePrompt either
 * fills in the text and shows the container, or clears the text and hides the container. A null
 * prompt counts the same as an empty one.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlefen.ultrastream.R;

/*
* 规则提示
*
* */
public class RulePromptView extends LinearLayout {
    private TextView name_input_note;
    private View rule_prompt_layout;

    public RulePromptView(Context context) {
        super(context);
        initView(context);
    }

    public RulePromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RulePromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // With a non-null root, the two-argument inflate attaches the layout to this view, the
        // same as the other views that pass true.
        LayoutInflater.from(context).inflate(R.layout.setting_stream_server_input_note, this);
        name_input_note = (TextView) findViewById(R.id.name_input_note);
        rule_prompt_layout = findViewById(R.id.rule_prompt_layout);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so passing null hides the prompt. The text is
     * cleared as well, so the TextView holds nothing while hidden.
     */
    public void showRulePrompt(String prompt){
        if (TextUtils.isEmpty(prompt)){
            name_input_note.setText("");
            rule_prompt_layout.setVisibility(View.GONE);
        }else{
            name_input_note.setText(prompt);
            rule_prompt_layout.setVisibility(View.VISIBLE);
        }
    }

}
