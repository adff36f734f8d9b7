/*
 * Provides Wear Compose building blocks in one flat, bold style: text rows that span the full
 * width or wrap their content, with an optional drawn icon, plus filled or outlined buttons, small
 * uppercase labels and a fixed wordmark. Colors come from TTR, and a kind enum picks the fill and
 * text color. Both button variants drop to 40% opacity and stop taking clicks when disabled.
 * TtrRowButton reuses TtrRow by passing in a clickable modifier, and TtrRow draws its icon through
 * TtrIconView so that icon and text share one foreground color.
 */
package com.lorvalio.wear

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text

@Composable
fun TtrRow(
    text: String,
    modifier: Modifier = Modifier,
    kind: TtrRowKind = TtrRowKind.Dark,
    icon: TtrIcon? = null,
    compact: Boolean = false,
) {
    // Only Light rows get black content; Panic and Dark rows both use TTR.white, and the icon is
    // drawn in the same fg.
    val fg = if (kind == TtrRowKind.Light) Color.Black else TTR.white
    val bg = when (kind) {
        TtrRowKind.Light -> TTR.text
        TtrRowKind.Panic -> TTR.red
        TtrRowKind.Dark -> TTR.row
    }
    // Compact rows wrap their content and get 12dp side padding instead of 10dp; otherwise the
    // caller's modifier is extended to fill the width, and the 38dp minimum height applies either
    // way.
    Row(
        modifier = (if (compact) modifier else modifier.fillMaxWidth())
            .heightIn(min = 38.dp)
            .background(bg)
            .padding(horizontal = if (compact) 12.dp else 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (icon != null) TtrIconView(icon, fg)
        Text(
            text = text,
            color = fg,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
fun TtrRowButton(
    text: String,
    onClick: () -> Unit,
    kind: TtrRowKind = TtrRowKind.Dark,
    icon: TtrIcon? = null,
    compact: Boolean = false,
    enabled: Boolean = true,
) {
    // The alpha and clickable come first in the modifier chain TtrRow extends, so a disabled row
    // is drawn at 40% opacity, ignores taps, and the touch area covers the background and padding.
    TtrRow(
        text = text,
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled, role = Role.Button) { onClick() },
        kind = kind,
        icon = icon,
        compact = compact,
    )
}

@Composable
fun TtrIconView(icon: TtrIcon, color: Color) {
    // Every coordinate below is a fraction of this fixed 12dp square.
    val modifier = Modifier.size(12.dp)
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // This stroke outlines each path, and its pixel width is reused for the plain lines and to
        // size the warning dot.
        val s = Stroke(width = 1.3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Builds a path from points given as fractions of the canvas width and height.
        fun path(vararg pts: Pair<Float, Float>, close: Boolean = false): Path = Path().apply {
            pts.forEachIndexed { i, (x, y) ->
                val px = x * w
                val py = y * h
                // The first pair starts the path and the others draw lines to it; at 24px per
                // side, 0.5f to 0.05f lands at (12, 1.2).
                if (i == 0) moveTo(px, py) else lineTo(px, py)
            }
            if (close) close()
        }
        when (icon) {
            TtrIcon.Warning -> {
                // A closed triangle outline, a vertical bar from 38% to 62% of the height, and a
                // filled dot at 78% whose radius is 0.6 times the stroke width.
                drawPath(path(0.5f to 0.05f, 0.97f to 0.92f, 0.03f to 0.92f, close = true), color, style = s)
                drawLine(color, Offset(w*0.5f, h*0.38f), Offset(w*0.5f, h*0.62f), s.width, StrokeCap.Round)
                drawCircle(color, s.width*0.6f, Offset(w*0.5f, h*0.78f))
            }
            TtrIcon.Map -> {
                // Zigzag top and bottom edges joined into one outline; the two vertical lines
                // below mark the folds at 35% and 65% of the width.
                drawPath(
                    path(0.05f to 0.15f, 0.35f to 0.02f, 0.65f to 0.15f, 0.95f to 0.02f,
                      0.95f to 0.85f, 0.65f to 0.98f, 0.35f to 0.85f, 0.05f to 0.98f, close = true),
                    color, style = s,
                )
                drawLine(color, Offset(w*0.35f, 0.02f*h), Offset(0.35f*w, 0.85f*h), s.width)
                drawLine(color, Offset(w*0.65f, h*0.15f), Offset(w*0.65f, h*0.98f), s.width)
            }
            TtrIcon.Check -> {
                // Left open, so only the two strokes of the tick are drawn.
                drawPath(path(0.1f to 0.55f, 0.4f to 0.85f, 0.92f to 0.18f), color, style = s)
            }
            TtrIcon.Play -> {
                drawPath(path(0.2f to 0.08f, 0.9f to 0.5f, 0.2f to 0.92f, close = true), color, style = s)
            }
        }
    }
}

@Composable
fun TtrButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    kind: TtrKind = TtrKind.Secondary,
    enabled: Boolean = true,
    fontSize: TextUnit = 13.sp,
) {
    // Secondary buttons are transparent and show a 1dp TTR.control border; the other kinds keep a
    // 1dp transparent border, so every kind has the same size.
    val fill = when (kind) {
        TtrKind.Primary -> TTR.green
        TtrKind.Panic -> TTR.red
        TtrKind.Secondary -> Color.Transparent
    }
    // Passing any modifier replaces the fillMaxWidth default. Alpha is applied before the
    // background, so fill, border and text dim together, and clickable comes before padding, so
    // the whole 44dp-minimum box takes taps.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .background(fill)
            .border(1.dp, if (kind == TtrKind.Secondary) TTR.control else Color.Transparent)
            .clickable(enabled = enabled, role = Role.Button) { onClick() }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (kind == TtrKind.Secondary) TTR.text2 else Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun TtrLabel(text: String, color: Color = TTR.muted) {
    Text(
        text = text.uppercase(),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 1.2.sp,
        textAlign = TextAlign.Center,
    )
}

@Composable
fun Wordmark(fontSize: TextUnit = 18.sp) {
    // Only the size can change; the text and style are fixed.
    Text(
        text = "TRACK THAT RACE",
        color = TTR.text,
        fontSize = fontSize,
        fontStyle = FontStyle.Italic,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center,
    )
}
