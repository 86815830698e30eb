package com.elnotra.parent

import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner

/**
 * Holds no state of its own and forwards every click to handleManualSaveClick. It keeps the views
 * themselves, so their contents are read when clicked, not at construction.
 */
class CustomQuestionsActivityManualSaveClickListener(
    private val activity: CustomQuestionsActivity,
    private val inputStem: EditText,
    private val inputA: EditText,
    private val inputB: EditText,
    private val inputC: EditText,
    private val inputD: EditText,
    private val subjCodes: List<Pair<String, String>>,
    private val selSubj: Spinner,
    private val rbIds: List<Int>,
    private val ansRadio: RadioGroup,
    private val inputKp: EditText
) : View.OnClickListener { override fun onClick(view: View) = activity.handleManualSaveClick(inputStem, inputA, inputB, inputC, inputD, subjCodes, selSubj, rbIds, ansRadio, inputKp, view) }
