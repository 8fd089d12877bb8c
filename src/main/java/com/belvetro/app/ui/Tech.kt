/*
 * Draws the app's animated backdrop and the card and badge styles laid over it, using Compose
 * canvases and modifier chains. sheenPhase supplies a looping 0..1 value. glassCard, navyCard and
 * glassSurface read that value during composition and hand it to drawGlassSheen, so a card
 * recomposes on every animation frame while it is shown. All three card modifiers stack the same
 * layers in the same order: shadow, tinted background, drawGlassStatic, drawGlassSheen, then a 1dp
 * border. The badge and logo composables draw fixed shapes scaled to their own size, and
 * OfficialLogo also pulses a glow and rotates a ring of dots.
 */
package com.belvetro.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/** 跨屏斜向稀疏高光相位（~6.8s 一圈，几乎看不见，暗示"光泽在动"） */
@Composable
private fun sheenPhase(durationMillis: Int = 6800): Float {
    // Each call site gets its own remembered transition, so cards with the same duration still run
    // on independent clocks that start when each card enters composition.
    val t = rememberInfiniteTransition(label = "sheen")
    // Returning .value reads the animated state here, during composition. The caller therefore
    // recomposes each frame and captures a fresh phase in its drawBehind lambdas.
    return t.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis, easing = LinearEasing), RepeatMode.Restart),
        label = "sheen-p",
    ).value
}

/** 玻璃静态质感：顶部反光带 + 底部暖反射 */
private fun DrawScope.drawGlassStatic(radius: Dp) {
    // Skips layouts that are collapsed or not yet measured, so no round-rect path is built for a
    // zero-size area.
    if (size.width <= 1f || size.height <= 1f) return
    val r = CornerRadius(radius.toPx(), radius.toPx())
    val clip = Path().apply { addRoundRect(RoundRect(0f, 0f, size.width, size.height, r)) }
    // The draw size is saved here and assigned back after restore, so the shared draw context
    // looks the same to the next drawBehind layer.
    val transform = drawContext.size
    drawContext.canvas.save()
    try {
        // Clipping to the card's rounded rectangle keeps both full-size gradient rects inside the
        // corners; without it they would paint square corners over the shadow.
        drawContext.transform.clipPath(clip, ClipOp.Intersect)
        // 顶部强反光带
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.55f),
                    Color.Transparent,
                ),
                startY = 0f,
                endY = size.height * 0.16f,
            ),
            topLeft = Offset.Zero,
            size = size,
        )
        // 底部淡淡暖反射
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color.Transparent,
                    Color.White.copy(alpha = 0.16f),
                ),
                startY = size.height * 0.74f,
                endY = size.height,
            ),
            topLeft = Offset.Zero,
            size = size,
        )
    } finally {
        // Restore pairs with the save above, and sits in finally so the clip is dropped even if a
        // draw call throws.
        drawContext.canvas.restore()
        drawContext.size = transform
    }
}

/** 跨屏扫光：斜向高光带从左到右缓慢扫过一圈
 *  strength 控制光带最亮处白度 */
private fun DrawScope.drawGlassSheen(radius: Dp, phase: Float, strength: Float) {
    if (size.width <= 1f || size.height <= 1f) return
    val r = CornerRadius(radius.toPx(), radius.toPx())
    val clip = Path().apply { addRoundRect(RoundRect(0f, 0f, size.width, size.height, r)) }
    val transform = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.clipPath(clip, ClipOp.Intersect)
        // The band is 42% of the card width. With the 1.3× margins below, the band's gradient
        // never overlaps the card at phase 0 or phase 1.
        val bandW = size.width * 0.42f
        // 起点完全在左侧屏幕外；终点完全出到右侧屏幕外（确保完整一圈扫过）
        val startX = -bandW * 1.3f
        val endX   = size.width + bandW * 1.3f
        // Linear interpolation across the whole run. For example, a width of 1000 gives bandW 420,
        // startX −546 and endX 1546, so phase 0.5 puts x at 500 and the gradient runs from (500,
        // 0) to (920, height).
        val x = startX + (endX - startX) * phase
        // The gradient's axis is diagonal, from (x, 0) to (x + bandW, height), which slants the
        // stripe. The peak white sits one third of the way along the axis and then fades through a
        // 35% tail.
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(
                    Color.Transparent,
                    Color.White.copy(alpha = strength),
                    Color.White.copy(alpha = strength * 0.35f),
                    Color.Transparent,
                ),
                start = Offset(x, 0f),
                end = Offset(x + bandW, size.height),
            ),
            topLeft = Offset.Zero,
            size = size,
        )
    } finally {
        // As in drawGlassStatic, the canvas is restored and then the saved size is assigned back.
        drawContext.canvas.restore()
        drawContext.size = transform
    }
}


/* ===== 背景：aurora（液态光斑）+ 极淡网格 + 扫光 =====
 * 几团模糊色块在不同频率下飘移，组合出"科技流体"感。
 */
@Composable
fun TechBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // Three independent clocks with periods of 17 s, 23 s and 11 s. p3 reverses instead of
    // restarting, so blobs driven by p3 drift back and forth smoothly, while p1 and p2 jump back
    // to their start at each wrap.
    val t = rememberInfiniteTransition(label = "aurora")
    val p1 by t.animateFloat(0f, 1f, infiniteRepeatable(tween(17000, easing = LinearEasing), RepeatMode.Restart), label = "p1")
    val p2 by t.animateFloat(0f, 1f, infiniteRepeatable(tween(23000, easing = LinearEasing), RepeatMode.Restart), label = "p2")
    val p3 by t.animateFloat(0f, 1f, infiniteRepeatable(tween(11000, easing = LinearEasing), RepeatMode.Reverse), label = "p3")

    // The vertical gradient from Tech.bg0 to Tech.bg1 is the base layer. The canvas paints over
    // it, and content() comes last so it sits on top of everything.
    Box(
        modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Tech.bg0, Tech.bg1)))
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width; val h = size.height

            // Fakes a blur by stacking concentric circles. The largest and faintest is drawn first
            // and the smallest last, so the alpha accumulates toward the center.
            fun blob(cx: Float, cy: Float, radius: Float, color: Color, steps: Int = 9) {
                for (i in steps downTo 1) {
                    // For steps 9 with color alpha 0.42, the outer ring (t = 1) gets 0.42 × 0.06 /
                    // 9 × 2.2 ≈ 0.006. The innermost ring (t ≈ 0.11) gets 0.42 × 0.949 / 9 × 2.2 ≈
                    // 0.097.
                    val t = i / steps.toFloat()
                    drawCircle(
                        color.copy(alpha = color.alpha * (1f - t + 0.06f) / steps * 2.2f),
                        radius * t,
                        Offset(cx, cy)
                    )
                }
            }

            // Centers are fractions of width and height that shift with the phases. For example,
            // the first blob's x moves from 0.12w to 0.67w as p1 runs from 0 to 1. Radii scale
            // with width only.
            blob(w * (0.12f + p1 * 0.55f), h * (0.04f + p3 * 0.14f), w * 0.78f, Color(0xFF9CC0FF).copy(alpha = 0.42f))
            blob(w * (0.92f - p2 * 0.55f), h * (0.30f + p1 * 0.12f), w * 0.66f, Color(0xFFC0AEFF).copy(alpha = 0.32f))
            blob(w * (0.50f + p2 * 0.34f), h * (0.94f - p3 * 0.16f), w * 0.88f, Color(0xFF9BE7DA).copy(alpha = 0.28f))
            blob(w * (0.30f - p1 * 0.18f), h * (0.62f + p2 * 0.10f), w * 0.48f, Color(0xFFFFE7B0).copy(alpha = 0.22f))

            // The grid is spaced 56dp, starting at 0 on each axis and including the far edge when
            // it lands exactly on a multiple.
            val grid = 56.dp.toPx()
            // p3 ping-pongs between 0 and 1, so the grid's alpha breathes between 0.16 and 0.26
            // over each 11 s leg.
            val gridPhase = p3 * 0.10f + 0.16f
            val lineColor = Color(0xFF9FBBE6).copy(alpha = gridPhase)
            var x = 0f
            // The 1f stroke width is in pixels, so the lines stay hairline thin on every screen
            // density.
            while (x <= w) { drawLine(lineColor, Offset(x, 0f), Offset(x, h), strokeWidth = 1f); x += grid }
            var y = 0f
            while (y <= h) { drawLine(lineColor, Offset(0f, y), Offset(w, y), strokeWidth = 1f); y += grid }

            // The full-screen sweep reuses p1, so it stays in step with the first and fourth blobs
            // and repeats every 17 s.
            val sw = w * 0.55f
            // The sweep runs from −sw to w + sw. For example, with w = 1000, sw is 550 and sx goes
            // from −550 at phase 0 to 1550 at phase 1.
            val sx = -sw + (w + sw * 2f) * p1
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.30f), Color.Transparent),
                    start = Offset(sx, 0f),
                    end = Offset(sx + sw, h),
                ),
                topLeft = Offset.Zero,
                size = size,
            )
        }
        // Content is placed in the Box's scope, above the fill-size canvas, and gets BoxScope
        // alignment.
        content()
    }
}

/* ===== 玻璃卡片 =====
 * - 半透明白底（让 aurora 的色块透过来） + 亮度梯度，幅度与 alpha 成正比
 * - 双层阴影：近处扁平 + 远处柔和
 * - 顶部白色反光带
 * - 缓慢扫过的高光
 */
@Composable
fun Modifier.glassCard(
    cornerRadius: Dp = 22.dp,
    alpha: Float = 0.40f,
    tint: Color = Color.White,
): Modifier {
    // Read in composition, so each frame recomposes the caller and rebuilds this chain with the
    // new phase.
    val sheen = sheenPhase()
    // The same shape is used for the shadow, background and border so their outlines match. The
    // sheen layers build their own path from the same radius.
    val shape = RoundedCornerShape(cornerRadius)
    // 凸起感：近处扁平 + 远处柔和阴影，营造 3D 抬起
    return this
        .shadow(
            elevation = 10.dp,
            shape = shape,
            ambientColor = Color(0xFF1B3A6B).copy(alpha = 0.12f),
            spotColor = Color(0xFF1B3A6B).copy(alpha = 0.16f),
        )
        // 底：半透明 + 亮度随 alpha 放大（浅色背景下需要更明显的反光）
        .background(
            Brush.linearGradient(
                listOf(
                    tint.copy(alpha = (0.22f + alpha).coerceAtMost(0.96f)),
                    tint.copy(alpha = (alpha - 0.06f).coerceAtLeast(0.18f)),
                    Color(0xFFE8F0FF).copy(alpha = (alpha + 0.02f).coerceAtMost(0.97f)),
                )
            ),
            shape,
        )
        // 三层反光：顶部强反光带 + 底部暖反射 + 斜向扫光（~6.8s 一圈，几乎看不见，暗示在动）
        .drawBehind { drawGlassStatic(cornerRadius) }
        .drawBehind { drawGlassSheen(cornerRadius, sheen, 0.26f) }
        // 1dp 边线：上亮下稍暗，立体感
        .border(
            width = 1.dp,
            brush = Brush.verticalGradient(
                listOf(Color.White.copy(alpha = 0.92f), Color.White.copy(alpha = 0.24f))
            ),
            shape = shape,
        )
}

/* ===== 深蓝控制卡 =====
 * 同样带三层反光（顶部强反光 + 底部暖反射 + 斜向扫光），与 glassCard 同款精细。
 * 自身带渐变深蓝 + 微光边 + 双层阴影，承载其中的白色图标/文字。
 */
@Composable
fun Modifier.navyCard(cornerRadius: Dp = 22.dp): Modifier {
    // A 7.6 s cycle, slightly slower than the 6.8 s default used by glassCard.
    val sheen = sheenPhase(7600)
    val shape = RoundedCornerShape(cornerRadius)
    // Uses the same layer order as glassCard, but with a heavier 14dp shadow, a fixed navy
    // gradient from Tech.navy1 to Tech.navy2, and a dimmer 0.20 sheen.
    return this
        .shadow(
            elevation = 14.dp,
            shape = shape,
            ambientColor = Color(0xFF14264A).copy(alpha = 0.24f),
            spotColor = Color(0xFF14264A).copy(alpha = 0.32f),
        )
        .background(
            Brush.linearGradient(
                listOf(
                    Tech.navy1.copy(alpha = 0.94f),
                    Color(0xFF1D3A68).copy(alpha = 0.92f),
                    Tech.navy2.copy(alpha = 0.90f),
                )
            ),
            shape,
        )
        .drawBehind { drawGlassStatic(cornerRadius) }
        .drawBehind { drawGlassSheen(cornerRadius, sheen, 0.20f) }
        // 1dp 渐变高光边线
        .border(
            width = 1.dp,
            brush = Brush.linearGradient(
                listOf(
                    Color.White.copy(alpha = 0.34f),
                    Color(0xFF8FB4FF).copy(alpha = 0.14f),
                    Color.White.copy(alpha = 0.20f),
                )
            ),
            shape = shape,
        )
}

/* ===== 嵌入式高级玻璃面板 =====
 * 与 glassCard 同款三层反光基调，底色为纵向渐变。
 */
@Composable
fun Modifier.glassSurface(
    cornerRadius: Dp = 22.dp,
    alpha: Float = 0.50f,
    tint: Color = Color.White,
): Modifier {
    // A 9.2 s cycle, the slowest of the three cards.
    val sheen = sheenPhase(9200)
    val shape = RoundedCornerShape(cornerRadius)
    // Stop alphas are clamped. The default 0.50 gives 0.68 at the top and 0.36 at the bottom, and
    // any alpha of 0.28 or less floors the bottom stop at 0.14.
    return this
        .shadow(
            elevation = 14.dp,
            shape = shape,
            ambientColor = Color(0xFF0E1B33).copy(alpha = 0.20f),
            spotColor = Color(0xFF0E1B33).copy(alpha = 0.26f),
        )
        .background(
            Brush.verticalGradient(
                listOf(
                    tint.copy(alpha = (0.18f + alpha).coerceAtMost(0.95f)),
                    tint.copy(alpha = (alpha - 0.14f).coerceAtLeast(0.14f)),
                )
            ),
            shape,
        )
        .drawBehind { drawGlassStatic(cornerRadius) }
        .drawBehind { drawGlassSheen(cornerRadius, sheen, 0.22f) }
        .border(
            width = 1.dp,
            brush = Brush.verticalGradient(
                listOf(Color.White.copy(alpha = 0.88f), Color.White.copy(alpha = 0.22f))
            ),
            shape = shape,
        )
}

/* ===== 状态小点（带脉动） ===== */
@Composable
fun PulseDot(color: Color, size: Dp = 9.dp) {
    val t = rememberInfiniteTransition(label = "pulse")
    // Alpha eases from 0.35 to 1 over one second and back, using the default easing because no
    // LinearEasing is given.
    val a = t.animateFloat(0.35f, 1f, infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "alpha").value
    // The color's own alpha is replaced, not multiplied, so a translucent input color still pulses
    // up to fully opaque.
    Box(Modifier.size(size).background(color.copy(alpha = a), CircleShape))
}

/* ===== Verify 徽标（金色渐变底 + 白色对勾） ===== */
@Composable
fun VerifyBadge(size: Dp = 48.dp, circle: Boolean = false) {
    // The corner radius is 32% of the size, for example about 15.4dp at the default 48dp. With
    // circle set, the shape is a full circle.
    Box(
        Modifier
            .size(size)
            .background(
                Brush.linearGradient(listOf(Color(0xFFF7DF95), Color(0xFFD9A521))),
                shape = if (circle) CircleShape else RoundedCornerShape(size * 0.32f),
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val w = this.size.width; val h = this.size.height
            // The three checkmark points are fractions of the canvas, so the mark scales with
            // size.
            val check = Path().apply {
                moveTo(w * 0.27f, h * 0.52f); lineTo(w * 0.43f, h * 0.68f); lineTo(w * 0.74f, h * 0.34f)
            }
            // The circle variant gets a thicker stroke, 11.5% of width versus 9.5%, to balance the
            // rounder badge.
            drawPath(check, Color.White, style = Stroke(w * if (circle) 0.115f else 0.095f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

/* ===== 官方标识：呼吸光晕 + 金色圆盘 + 旋转光点环 + 白色对勾 ===== */
@Composable
fun OfficialLogo(size: Dp = 28.dp) {
    val t = rememberInfiniteTransition(label = "official-logo")
    // The glow alpha ranges from 0.25 × 0.42 ≈ 0.11 to 0.85 × 0.42 ≈ 0.36, one 1.5 s leg each way.
    val breathe by t.animateFloat(
        initialValue = 0.25f,
        targetValue = 0.85f,
        animationSpec = infiniteRepeatable(tween(1500), RepeatMode.Reverse),
        label = "glow",
    )
    val spin by t.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Restart),
        label = "spin",
    )
    // The drawing assumes a square canvas. Only the width is read, and the vertical center also
    // uses w / 2.
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val c = Offset(w / 2f, w / 2f)
        // The glow radius is 0.52w, slightly larger than half the canvas, so it reaches just past
        // the edge when drawing is not clipped.
        drawCircle(Color(0xFFF3C64B).copy(alpha = breathe * 0.42f), w * 0.52f, c)
        val discRadius = w * 0.44f
        drawCircle(
            brush = Brush.linearGradient(
                listOf(Color(0xFFFFEFB8), Color(0xFFD9A521), Color(0xFFF5D886)),
                start = Offset.Zero,
                end = Offset(w, w),
            ),
            radius = discRadius,
            center = c,
        )
        // The rotation is undone by restoring the canvas, so the disc drawn earlier and the ring
        // and checkmark drawn later stay upright.
        val transform = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.rotate(spin, c)
            val orbitRadius = w * 0.37f
            val dotRadius = w * 0.022f
            repeat(8) { index ->
                val angle = (index * 2.0 * Math.PI / 8.0).toFloat()
                val center = Offset(
                    c.x + cos(angle) * orbitRadius,
                    c.y + sin(angle) * orbitRadius,
                )
                drawCircle(Color.White.copy(alpha = if (index % 2 == 0) 0.75f else 0.35f), dotRadius, center)
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = transform
        }
        // The threshold is in pixels, not dp. Small logos, such as 14dp on a low-density screen,
        // skip the inner ring, which would be too thin to read.
        if (w >= 30f) {
            drawCircle(Color(0xFF8C6410).copy(alpha = 0.55f), w * 0.31f, c, style = Stroke(w * 0.028f))
        }
        // The checkmark reuses w for y as well, matching the square-canvas assumption above.
        val mark = Path().apply {
            moveTo(w * 0.30f, w * 0.50f)
            lineTo(w * 0.44f, w * 0.65f)
            lineTo(w * 0.71f, w * 0.35f)
        }
        drawPath(mark, Color.White, style = Stroke(w * 0.095f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/**
 * Fixes only the height of the box, so the logo sits centered vertically and the width comes from
 * the logo itself.
 */
@Composable
fun OfficialMark(
    size: Dp = 14.dp,
    modifier: Modifier = Modifier,
) {
    Box(modifier.height(size), contentAlignment = Alignment.Center) { OfficialLogo(size) }
}

/**
 * A pill label that puts the animated logo in front of bold spaced text. Each pill runs its own
 * copy of OfficialLogo's transitions.
 */
@Composable
fun OfficialBadgePill(
    label: String = "官方",
    modifier: Modifier = Modifier,
    logoSize: Dp = 22.dp,
) {
    // A 20dp corner radius is more than half the pill's height at these paddings and sizes, which
    // gives the ends a fully rounded look.
    val shape = RoundedCornerShape(20.dp)
    Row(
        modifier
            .background(Brush.horizontalGradient(listOf(Color(0xFFFFF6DA).copy(alpha = 0.92f), Color(0xFFF7E3A8).copy(alpha = 0.88f))), shape)
            .border(1.dp, Color(0xFFE8C766).copy(alpha = 0.85f), shape)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OfficialLogo(size = logoSize)
        Spacer(Modifier.width(6.dp))
        // The text is fixed at 10sp, so a large logoSize changes the pill's height but leaves the
        // label size unchanged.
        Text(label, color = Color(0xFF8A5B00), fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}
