package com.elnotra.parent

import android.view.View
import android.widget.EditText
import android.widget.RadioGroup

/**
 * Same forwarding as the 24 variant, minus the spinner, second list and sixth field. The clicked
 * view goes last.
 */
class CustomQuestionsActivityClickListener4(
    private val activity: CustomQuestionsActivity,
    private val input1: EditText,
    private val input2: EditText,
    private val input3: EditText,
    private val input4: EditText,
    private val input5: EditText,
    private val list1: List<*>,
    private val group: RadioGroup
) : View.OnClickListener { override fun onClick(view: View) = activity.handleClick4(input1, input2, input3, input4, input5, list1, group, view) }
