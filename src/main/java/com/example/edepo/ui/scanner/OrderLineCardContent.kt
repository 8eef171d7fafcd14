package com.example.edepo.ui.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of an order line card: location, product name and barcode on the left,
 * picked / quantity counter with -/+ buttons on the right (buttons only while picking is running).
 */
@Composable
fun OrderLineCardContent(
    line: OrderLine,
    hasStarted: Boolean,
    isComplete: Boolean,
    picked: Int,
    pickedCounts: MutableState<Map<String, Int>>
) {
    Row(
        modifier = Modifier.padding(12.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives this column all width the counter does not use, so the counter stays at
        // the right edge.
        Column(modifier = Modifier.weight(1.0f)) {
            // A blank location drops the pin line entirely instead of showing an empty label.
            if (line.location.isNotBlank()) {
                Text(
                    text = "\uD83D\uDCCD Git -> " + line.location,
                    modifier = Modifier.padding(bottom = 2.dp),
                    color = Color(0xFFFFD54F),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                text = line.productName,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = line.barcode,
                color = Color.LightGray,
                fontSize = 12.sp
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (hasStarted && !isComplete) {
                // Assigning a new map changes the state and redraws. The count is keyed by barcode
                // and derived from the passed picked value, e.g. picked 3 writes 2; it stops at 0.
                IconButton(onClick = DecrementPickedCount(picked, pickedCounts, line)) {
                    Text("-")
                }
            }
            // Shows e.g. "3 / 5"; white once complete, green while still open.
            Text(
                text = "$picked / ${line.quantity}",
                modifier = Modifier.padding(horizontal = 8.dp),
                color = if (isComplete) Color.White else Color(0xFF66BB6A),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // Hidden, like "-", before picking starts and once the line is complete.
            if (hasStarted && !isComplete) {
                IconButton(onClick = IncrementPickedCount(picked, line, pickedCounts)) {
                    Text("+")
                }
            }
        }
    }
}
