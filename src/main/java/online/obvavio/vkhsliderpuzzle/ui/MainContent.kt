/*
 * Lays out the game screen: title, move counter, the board and two buttons. The collected
 * gameState and lastMoveResult go to GameBoard together with viewModel::onTileClick, so a tap
 * reaches the view model and the new state comes back through the flows. The screen also drives
 * the view model's lifecycle calls: initialize once on entry and onAppBackground on every stop. It
 * opens the settings sheet by expanding the caller's SheetState inside the caller's coroutine
 * scope, since expand suspends.
 */
package online.obvavio.vkhsliderpuzzle.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.obvavio.vkhsliderpuzzle.R
import online.obvavio.vkhsliderpuzzle.viewmodel.GameViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainContent(
    coroutineScope: CoroutineScope,
    bottomSheetState: SheetState,
    viewModel: GameViewModel
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val gameState by viewModel.gameState.collectAsState()
    val lastMoveResult by viewModel.lastMoveResult.collectAsState()

    // Restores the saved game, or starts a shuffled one, when the screen is first composed.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so recomposition does not rerun it; it runs again only if the screen
        // leaves composition and comes back.
        viewModel.initialize(context)
    }

    // The game is saved whenever the activity stops, so it survives the app being closed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) viewModel.onAppBackground()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, and keying the effect on the owner, keeps exactly one
        // observer on the current lifecycle.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.txtGameTitle),
            style = MaterialTheme.typography.headlineSmall
        )
        // txtMoves takes the count as its format argument; the tests find the counter by the same
        // formatted string.
        Text(text = stringResource(R.string.txtMoves, gameState.movesCount))

        GameBoard(gameState, lastMoveResult, viewModel::onTileClick, coroutineScope)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { viewModel.newGame() }) {
                Text(stringResource(R.string.btnStartGame))
            }
            // Настройки открываются в нижней панели
            Button(onClick = { coroutineScope.launch { bottomSheetState.expand() } }) {
                // Same string as the sheet's picker button; tests tell the two apart by whether a
                // start-game button is a sibling.
                Text(stringResource(R.string.btnChooseImage))
            }
        }
    }
}
