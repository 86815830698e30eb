package com.elnotra.parent

import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner

/**
 * Holds no state of its own and forwards every click to handleClick24. It keeps the views
 * themselves, so their contents are read when clicked, not at construction.
 */
class CustomQuestionsActivityClickListener24(
    private val activity: CustomQuestionsActivity,
    private val input1: EditText,
    private val input2: EditText,
    private val input3: EditText,
    private val input4: EditText,
    private val input5: EditText,
    private val list1: List<*>,
    private val spinner: Spinner,
    private val list2: List<*>,
    private val group: RadioGroup,
    private val input6: EditText
) : View.OnClickListener { override fun onClick(view: View) = activity.handleClick24(input1, input2, input3, input4, input5, list1, spinner, list2, group, input6, view) }
