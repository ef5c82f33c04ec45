package com.melroto.audiosunrisealarm

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button

/** This view and every view under it, in layout order. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

/** The button, radio button or switch that shows this text. */
fun Activity.button(text: String): Button = window.decorView.tree().filterIsInstance<Button>().single { it.text == text }
