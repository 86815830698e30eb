package com.elnotra.parent

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun refusesShortPhoneBeforeAnyRequest() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<CheckBox>(R.id.cbAgreePrivacy).isChecked = true
        val phone = activity.findViewById<EditText>(R.id.etLoginPhone)
        phone.setText("1380013")
        activity.findViewById<EditText>(R.id.etLoginPassword).setText("secret1")
        activity.findViewById<Button>(R.id.btnDoLogin).performClick()
        assertEquals("请输入 11 位手机号", phone.error.toString())
        assertNull(ShadowToast.getLatestToast())
    }
}
