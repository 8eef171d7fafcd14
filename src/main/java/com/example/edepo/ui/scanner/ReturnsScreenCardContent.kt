/*
 * Renders one returned-order line as a card where the user splits the line's quantity between
 * sellable and damaged counts with minus and plus buttons. ReturnLineItem owns a remembered
 * integer counter and computes the still-unassigned quantity, then passes both to the card body.
 * The card body builds each button's click handler from helper functions that receive the line and
 * the counter. Both the displayed counts and the effect key read the counter, so any change to it
 * recomposes the numbers, recomputes the unassigned amount and then calls refresh once.
 */
package com.example.edepo.ui.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One line of the returns QC panel. The add buttons may hand out what is left of the line's
 * quantity; after each change [refresh] tells the panel to check its lines again.
 */
@Composable
fun ReturnLineItem(line: ReturnOrderLine, refresh: () -> Unit) {
    // remember keeps the counter across recompositions of this item, so it resets only when the
    // item leaves composition; it is the one piece of Compose state on the card.
    val forceRecompose = remember { mutableStateOf(0) }
    // Keyed on the counter, so it runs after every change; 0 is the untouched line.
    LaunchedEffect(forceRecompose.value) { if (forceRecompose.value > 0) refresh() }
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E2E))
    ) {
        // Unassigned is recomputed on every recomposition of this item, which the effect key's
        // read of the counter triggers. For example, quantity 10 with 6 sellable and 3 damaged
        // gives 1, and only that value reaches the two add-button builders.
        ReturnsScreenCardContent(line, line.quantity - line.quantitySellable - line.quantityDamaged, forceRecompose)
    }
}

/**
 * Declared on ColumnScope so it can only be called from column-style content such as the Card body
 * above; the scope itself is not used inside.
 */
@Composable
private fun ColumnScope.ReturnsScreenCardContent(line: ReturnOrderLine, unassigned: Int, forceRecompose: MutableState<Int>) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start // Sola dayalı kalmasına izin veriyoruz
    ) {
        Text(line.productName, color = Color.White, fontWeight = FontWeight.Bold)
        Text("Barkod: ${line.barcode} | Toplam: ${line.quantity}", color = Color.LightGray, fontSize = 12.sp)
        Spacer(modifier = Modifier.height(12.dp))
        // SpaceBetween pins the sellable group to the left edge and the damaged group to the right
        // edge.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("✅ Sağlam", color = Color(0xFF66BB6A), fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { // İÇERİĞİ SOLA DAYALI BAŞLATIR
                    // The handler builder runs during composition, so onClick is rebuilt with the
                    // current line and counter each time the card recomposes.
                    IconButton(onClick = DecrementSellable(line, forceRecompose)) { Icon(painterResource(id = android.R.drawable.ic_menu_revert), tint = Color(0xFF2196F3), contentDescription = null) }
                    // Reading the state makes the count below recompose after a click
                    forceRecompose.value
                    Text(
                        line.quantitySellable.toString(),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The add builders also get the unassigned amount captured at this
                    // composition, unlike the minus builders, which get only the line and the
                    // counter.
                    IconButton(onClick = IncrementSellable(unassigned, line, forceRecompose))
                    { Icon(painterResource(id = android.R.drawable.ic_input_add), tint = Color(0xFF4CAF50), contentDescription = null) }
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("❌ Defolu", color = Color(0xFFEF5350), fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { // İÇERİĞİ SOLA DAYALI BAŞLATIR
                    IconButton(onClick = DecrementDamaged(line, forceRecompose))
                    { Icon(painterResource(id = android.R.drawable.ic_menu_revert), tint = Color(0xFF2196F3), contentDescription = null) }
                    // Reading the state makes the count below recompose after a click
                    forceRecompose.value
                    Text(
                        line.quantityDamaged.toString(),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Receives the same unassigned value as the sellable add button, computed
                    // before either count changed in this composition.
                    IconButton(onClick = IncrementDamaged(unassigned, line, forceRecompose))
                    { Icon(painterResource(id = android.R.drawable.ic_input_add), tint = Color(0xFF4CAF50), contentDescription = null) }
                }
            }
        }
    }
}
