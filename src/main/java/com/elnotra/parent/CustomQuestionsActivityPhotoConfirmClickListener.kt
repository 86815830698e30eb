package com.elnotra.parent

import android.view.View
import android.widget.EditText
import android.widget.RadioGroup

/**
 * Same forwarding as the manual-save listener, minus the spinner, subject list and knowledge-point
 * field. The clicked view goes last.
 */
class CustomQuestionsActivityPhotoConfirmClickListener(
    private val activity: CustomQuestionsActivity,
    private val etPStem: EditText,
    private val etPA: EditText,
    private val etPB: EditText,
    private val etPC: EditText,
    private val etPD: EditText,
    private val imgRbIds: List<Int>,
    private val imgAnsRadio: RadioGroup
) : View.OnClickListener { override fun onClick(view: View) = activity.handlePhotoConfirmClick(etPStem, etPA, etPB, etPC, etPD, imgRbIds, imgAnsRadio, view) }
