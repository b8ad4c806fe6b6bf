/*
 * Builds the app's only screen: a themed full-size surface holding a bottom-sheet scaffold. Both
 * the sheet and the main area get the same GameViewModel instance, so they read and change one
 * shared game state. The main area also gets the sheet state and a coroutine scope.
 */
package online.obvavio.vkhsliderpuzzle

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import online.obvavio.vkhsliderpuzzle.ui.BottomSheetContent
import online.obvavio.vkhsliderpuzzle.ui.MainContent
import online.obvavio.vkhsliderpuzzle.ui.theme.SliderPuzzleTheme
import online.obvavio.vkhsliderpuzzle.viewmodel.GameViewModel

class MainActivity : ComponentActivity() {
    /**
     * Needed because BottomSheetScaffold and its state are experimental Material3 APIs.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SliderPuzzleTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The scope is cancelled when this composition leaves. The sheet state's show
                    // and hide calls are suspend functions, so they need a scope like this one.
                    val scope = rememberCoroutineScope()
                    val scaffoldState = rememberBottomSheetScaffoldState()
                    // viewModel() returns the instance held by this activity, so it survives
                    // configuration changes.
                    val gameViewModel: GameViewModel = viewModel()

                    // A peek height of zero keeps the sheet fully hidden until it is expanded.
                    BottomSheetScaffold(
                        sheetContent = {
                            BottomSheetContent(viewModel = gameViewModel)
                        },
                        scaffoldState = scaffoldState,
                        sheetPeekHeight = 0.dp,
                        content = {
                            MainContent(
                                coroutineScope = scope,
                                bottomSheetState = scaffoldState.bottomSheetState,
                                viewModel = gameViewModel
                            )
                        }
                    )
                }
            }
        }
    }
}
