/*
 * Builds Android views in code as extension functions on Activity, styled with the Colors palette.
 * Sizes are given in dp and turned into pixels by dp(), and backgrounds come from the roundRect,
 * gradient, pressable and premiumPanel drawable helpers. The vertical, horizontal, card and
 * surfaceRow containers run the caller's configure lambda after setting their own defaults, so the
 * lambda can add children and override padding, gravity or background. Many helpers set
 * LinearLayout.LayoutParams on the view they return, so those views expect a LinearLayout parent.
 */
package app.valdaren

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Multiplies by the screen density and truncates with toInt, so 16 at density 2.625 gives 42, and
 * 1 at density 0.75 gives 0.
 */
fun Activity.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Activity.vertical(configure: LinearLayout.() -> Unit = {}): LinearLayout {
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Runs after orientation is set, so children added here are stacked vertically unless the
        // lambda changes orientation itself.
        configure()
    }
}

fun Activity.horizontal(configure: LinearLayout.() -> Unit = {}): LinearLayout {
    return LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        configure()
    }
}

fun Activity.card(configure: LinearLayout.() -> Unit): LinearLayout {
    return vertical {
        setPadding(dp(16), dp(16), dp(16), dp(16))
        background = premiumPanel()
        // Called last so the caller can replace the 16dp padding or the panel background.
        configure()
    }
}

fun Activity.surfaceRow(configure: LinearLayout.() -> Unit): LinearLayout {
    return horizontal {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(16), dp(16), dp(16))
        // A 1dp surfaceContainer stroke outlines the row; the corner radius is 8dp converted to
        // pixels.
        background = roundRect(Colors.surface, dp(8), Colors.surfaceContainer)
        configure()
    }
}

fun Activity.accentStrip(): View {
    return View(this).apply {
        // The 99dp radius is far larger than the 4dp height, which gives the strip fully rounded
        // ends.
        background = gradient(
            intArrayOf(Colors.primaryContainer, Colors.info, Colors.accent),
            GradientDrawable.Orientation.LEFT_RIGHT,
            dp(99)
        )
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4))
    }
}

fun Activity.brandHeader(title: String, subtitle: String): View {
    return vertical {
        setPadding(dp(18), dp(20), dp(18), dp(20))
        gravity = Gravity.CENTER_HORIZONTAL
        background = gradient(
            intArrayOf(Colors.primary, Colors.primaryContainer, Colors.tertiary),
            GradientDrawable.Orientation.TL_BR,
            dp(8)
        )
        elevation = dp(6).toFloat()
        // Children stack top to bottom: mark, gap, title, subtitle, gap, then the pill.
        addView(brandMark(72))
        addView(spacer(16))
        addView(label(title, 31, Color.WHITE, bold = true).apply { gravity = Gravity.CENTER })
        addView(label(subtitle, 15, Colors.primarySoft).apply { gravity = Gravity.CENTER })
        addView(spacer(8))
        // Arguments are foreground then background, so this draws primary-coloured text on a white
        // capsule.
        addView(pill("SUITE PRIVADA APK", Colors.primary, Color.WHITE))
    }
}

/**
 * size goes through the textSize property, so it is in sp and scales with the user's font setting.
 */
fun Activity.label(
    text: String,
    size: Int,
    color: Int,
    bold: Boolean = false
): TextView {
    return TextView(this).apply {
        this.text = text
        textSize = size.toFloat()
        setTextColor(color)
        typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        // Dropping font padding removes the extra space above and below the glyphs; setLineSpacing
        // adds 2dp to each line with multiplier 1.
        includeFontPadding = false
        setLineSpacing(dp(2).toFloat(), 1f)
    }
}

fun Activity.input(hint: String, value: String, password: Boolean): EditText {
    return EditText(this).apply {
        this.hint = hint
        setText(value)
        textSize = 16f
        setTextColor(Colors.ink)
        setHintTextColor(Colors.muted)
        setSingleLine(true)
        setPadding(dp(14), 0, dp(14), 0)
        background = roundRect(Color.WHITE, dp(4), Colors.lineStrong)
        // When password is false the inputType is left as the EditText default.
        if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52))
    }
}

/**
 * Returns the labelled wrapper for placing in a layout and the EditText itself for reading or
 * setting text. In both branches the hint set by input() is cleared, since the bold label above
 * already shows the title.
 */
fun Activity.field(title: String, value: String, password: Boolean): Pair<LinearLayout, EditText> {
    val input = input(title, value, password)
    val wrapper = vertical {
        addView(label(title, 12, Colors.muted, bold = true))
        addView(spacer(6))
        if (password) {
            addView(horizontal {
                gravity = Gravity.CENTER_VERTICAL
                background = roundRect(Color.WHITE, dp(4), Colors.lineStrong)
                // The border moves from the EditText to this row, so the input and the toggle sit
                // inside one outlined box.
                input.hint = ""
                input.background = null
                // Zero width with weight 1 makes the input fill whatever the 82dp toggle leaves.
                input.layoutParams = LinearLayout.LayoutParams(0, dp(52), 1f)
                addView(input)
                val toggle = TextView(this@field).apply {
                    text = "Ver"
                    setTextColor(Colors.primary)
                    textSize = 13f
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    gravity = Gravity.CENTER
                    setPadding(dp(12), 0, dp(14), 0)
                    setOnClickListener {
                        // True only when every bit of the visible-password variation is set, so
                        // the plain password variation counts as hidden.
                        val visible = input.inputType and InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        input.inputType = if (visible) {
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        } else {
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        }
                        // The label names what the next tap will do: "Ocultar" while the text is
                        // shown, "Ver" while it is masked.
                        text = if (visible) "Ver" else "Ocultar"
                        // Puts the cursor at the end of the text after the input type changes.
                        input.setSelection(input.text.length)
                    }
                }
                addView(toggle, LinearLayout.LayoutParams(dp(82), dp(52)))
            })
        } else {
            // The non-password input keeps its own rounded border and the full-width 52dp params
            // from input().
            input.hint = ""
            addView(input)
        }
    }
    return wrapper to input
}

fun Activity.primaryButton(text: String): TextView {
    return TextView(this).apply {
        this.text = text
        textSize = 15f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        // Shows the primary gradient at rest and a flat tertiary fill while pressed.
        background = pressable(
            normal = gradient(intArrayOf(Colors.primary, Colors.primaryContainer), GradientDrawable.Orientation.LEFT_RIGHT, dp(6)),
            pressed = roundRect(Colors.tertiary, dp(6), null)
        )
        minHeight = dp(48)
        isClickable = true
        isFocusable = true
        elevation = dp(2).toFloat()
        // The fixed 50dp height in these params decides the height inside a LinearLayout;
        // minHeight only takes effect if a caller swaps in wrap-content params.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50))
    }
}

fun Activity.secondaryButton(text: String): TextView {
    return TextView(this).apply {
        this.text = text
        textSize = 14f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        setTextColor(Colors.primary)
        gravity = Gravity.CENTER
        background = pressable(
            normal = roundRect(Color.WHITE, dp(6), Colors.primaryContainer),
            pressed = roundRect(Colors.primarySoft, dp(6), Colors.primaryContainer)
        )
        minHeight = dp(44)
        isClickable = true
        isFocusable = true
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46))
    }
}

/**
 * Sets no layout params, so the button wraps its text plus 14dp side padding with at least 38dp of
 * height, and the caller supplies params when adding it.
 */
fun Activity.compactPrimaryButton(text: String): TextView {
    return TextView(this).apply {
        this.text = text
        textSize = 12f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        setPadding(dp(14), 0, dp(14), 0)
        background = pressable(
            normal = roundRect(Colors.primary, dp(6), null),
            pressed = roundRect(Colors.tertiary, dp(6), null)
        )
        minHeight = dp(38)
        isClickable = true
        isFocusable = true
    }
}

fun Activity.compactSecondaryButton(text: String): TextView {
    return TextView(this).apply {
        this.text = text
        textSize = 12f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        setTextColor(Colors.primary)
        gravity = Gravity.CENTER
        setPadding(dp(14), 0, dp(14), 0)
        background = pressable(
            normal = roundRect(Colors.surfaceContainer, dp(6), Colors.surfaceContainer),
            pressed = roundRect(Colors.primarySoft, dp(6), Colors.primaryContainer)
        )
        minHeight = dp(38)
        isClickable = true
        isFocusable = true
    }
}

fun Activity.ghostButton(text: String): TextView {
    return TextView(this).apply {
        this.text = text
        textSize = 14f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        setTextColor(Colors.primary)
        gravity = Gravity.CENTER
        setPadding(dp(14), 0, dp(14), 0)
        background = pressable(
            normal = roundRect(Colors.surfaceLow, dp(6), Colors.line),
            pressed = roundRect(Colors.primarySoft, dp(6), Colors.lineStrong)
        )
        minHeight = dp(44)
        isClickable = true
        isFocusable = true
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46))
    }
}

fun Activity.pill(text: String, foreground: Int, backgroundColor: Int): TextView {
    return TextView(this).apply {
        this.text = text
        textSize = 12f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        setTextColor(foreground)
        gravity = Gravity.CENTER
        setPadding(dp(10), dp(6), dp(10), dp(6))
        // A 99dp radius is more than half of any usual pill height, so the ends come out fully
        // round.
        background = roundRect(backgroundColor, dp(99), null)
    }
}

fun Activity.filterChip(text: String, selected: Boolean): TextView {
    return TextView(this).apply {
        this.text = text
        textSize = 14f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        setTextColor(if (selected) Color.WHITE else Colors.text)
        gravity = Gravity.CENTER
        setPadding(dp(16), dp(9), dp(16), dp(9))
        // A selected chip is a solid primary capsule with no border; an unselected one gets a
        // surface fill and a strong outline.
        background = if (selected) {
            roundRect(Colors.primary, dp(99), null)
        } else {
            roundRect(Colors.surfaceContainer, dp(99), Colors.lineStrong)
        }
    }
}

/**
 * The String parameter named label does not hide the label() function, because a String cannot be
 * called, so both calls below build TextViews; the value is shown large above its caption.
 */
fun Activity.metric(label: String, value: String): LinearLayout {
    return vertical {
        setPadding(dp(14), dp(13), dp(14), dp(13))
        background = roundRect(Color.WHITE, dp(8), Colors.line)
        addView(label(value, 22, Colors.primary, bold = true))
        addView(spacer(4))
        addView(label(label, 12, Colors.muted))
    }
}

fun Activity.iconBox(name: String): TextView {
    // Splitting on single spaces leaves empty pieces for doubled spaces, and the isNotBlank filter
    // drops them.
    val words = name.split(" ").filter { it.isNotBlank() }
    // The initials of the first two words, uppercased: "pago inmediato" gives "PI", "a b c" gives
    // "AB", and a blank name gives no words and falls back to "PI".
    val mark = words.take(2).joinToString("") { it.first().uppercase() }.ifBlank { "PI" }
    return TextView(this).apply {
        text = mark
        setTextColor(Color.WHITE)
        textSize = 14f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        gravity = Gravity.CENTER
        background = roundRect(Colors.blueIcon, dp(8), null)
        // This later call replaces the white set above, so the initials show in Colors.primary on
        // the blueIcon tile.
        setTextColor(Colors.primary)
        layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
    }
}

/**
 * size is in dp for the box, and a third of it, by integer division, becomes the text size in sp:
 * 72 gives a 72dp box with 24sp text.
 */
fun Activity.brandMark(size: Int): TextView {
    return TextView(this).apply {
        text = "↓"
        setTextColor(Colors.primary)
        textSize = (size / 3).toFloat()
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        gravity = Gravity.CENTER
        // Layer 0 is a faint translucent plate; layer 1 is the white stroked face drawn over it.
        background = LayerDrawable(
            arrayOf(
                roundRect(Color.argb(34, 0, 52, 105), dp(8), null),
                roundRect(Color.WHITE, dp(6), Colors.line)
            )
        ).apply {
            // Insetting the face by 3dp on every side leaves a 3dp rim of the tinted plate showing
            // around it.
            setLayerInset(1, dp(3), dp(3), dp(3), dp(3))
        }
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }
}

fun Activity.topIcon(text: String): TextView {
    return TextView(this).apply {
        this.text = text
        textSize = 24f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        setTextColor(Colors.primary)
        gravity = Gravity.CENTER
        // Transparent at rest, so only the glyph shows until a press paints a surfaceLow circle
        // behind it.
        background = pressable(
            normal = roundRect(Color.TRANSPARENT, dp(99), null),
            pressed = roundRect(Colors.surfaceLow, dp(99), null)
        )
        isClickable = true
        isFocusable = true
        layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
    }
}

fun Activity.avatarMark(): TextView {
    return TextView(this).apply {
        text = "PI"
        textSize = 12f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        setTextColor(Colors.primary)
        gravity = Gravity.CENTER
        background = roundRect(Colors.surfaceContainer, dp(99), Colors.line)
        layoutParams = LinearLayout.LayoutParams(dp(34), dp(34))
    }
}

fun Activity.bottomNavItem(label: String, icon: String, selected: Boolean): LinearLayout {
    return vertical {
        gravity = Gravity.CENTER
        setPadding(dp(10), dp(5), dp(10), dp(5))
        // Only the selected item gets a tinted background; the others have none, and their icon
        // and caption turn muted.
        background = if (selected) roundRect(Colors.primarySoft, dp(8), null) else null
        addView(label(icon, 22, if (selected) Colors.primary else Colors.muted).apply { gravity = Gravity.CENTER })
        addView(label(label, 11, if (selected) Colors.primary else Colors.muted, bold = true).apply { gravity = Gravity.CENTER })
    }
}

fun Activity.spacer(height: Int): View {
    return View(this).apply {
        // Width is 1 raw pixel and height is in dp, so this is meant for vertical gaps; in a
        // horizontal row it would add almost no width.
        layoutParams = LinearLayout.LayoutParams(1, dp(height))
    }
}

fun Activity.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

/**
 * radius is already in pixels, which is why callers pass dp(...), while the stroke width is always
 * 1dp and a null stroke draws no border.
 */
fun Activity.roundRect(fill: Int, radius: Int, stroke: Int?): GradientDrawable {
    return GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius.toFloat()
        setColor(fill)
        if (stroke != null) setStroke(dp(1), stroke)
    }
}

fun Activity.gradient(colors: IntArray, orientation: GradientDrawable.Orientation, radius: Int): GradientDrawable {
    // The colours are spread evenly along the given orientation, and the corners are rounded by
    // radius pixels.
    return GradientDrawable(orientation, colors).apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius.toFloat()
    }
}

fun Activity.pressable(normal: GradientDrawable, pressed: GradientDrawable): StateListDrawable {
    return StateListDrawable().apply {
        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state, so the pressed entry must come first or it would never be shown.
        addState(intArrayOf(android.R.attr.state_pressed), pressed)
        addState(intArrayOf(), normal)
    }
}

/**
 * Layer 0 is a faint dark layer covering the whole bounds, and layer 1 is the outlined surface
 * drawn on top.
 */
private fun Activity.premiumPanel(): LayerDrawable {
    return LayerDrawable(
        arrayOf(
            roundRect(Color.argb(18, 45, 52, 73), dp(8), null),
            roundRect(Colors.surface, dp(8), Colors.line)
        )
    ).apply {
        // Raising the surface layer's bottom edge by 2dp leaves a 2dp band of the dark layer
        // visible below it, giving the card a drop edge.
        setLayerInset(1, 0, 0, 0, dp(2))
    }
}
