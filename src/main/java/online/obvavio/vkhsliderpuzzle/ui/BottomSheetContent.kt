/*
 * Builds the settings sheet: a button that opens the system content picker for any image, a
 * preview of the loaded picture with a button that removes it, and a switch for the tile numbers.
 * The sheet keeps no state of its own. It reads the collected isImageLoaded and fullImageBitmap
 * flows plus showNumbers, and sends every action back through loadImage, removeImage and
 * toggleShowNumbers, so it redraws when those flows change.
 */
package online.obvavio.vkhsliderpuzzle.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import online.obvavio.vkhsliderpuzzle.R
import online.obvavio.vkhsliderpuzzle.viewmodel.GameViewModel

@Composable
fun BottomSheetContent(viewModel: GameViewModel) {
    // Read during composition because the picker callback runs later, outside it, and loadImage
    // needs a Context.
    val context = LocalContext.current
    val isImageLoaded by viewModel.isImageLoaded.collectAsState()
    val fullImageBitmap by viewModel.fullImageBitmap.collectAsState()

    // A cancelled pick gives null and leaves the current picture in place.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.loadImage(context, uri)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Button(onClick = { imagePicker.launch("image/*") }) {
            Text(stringResource(R.string.btnChooseImage))
        }

        if (isImageLoaded) {
            // If a picture counts as loaded but no bitmap is there yet, only the remove button
            // shows; the bitmap is converted anew on every recomposition.
            fullImageBitmap?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Изображение",
                    modifier = Modifier.size(120.dp)
                )
            }
            Button(onClick = { viewModel.removeImage() }) {
                Text("Убрать картинку")
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Показывать номера")
            // The switch holds no state of its own: it shows viewModel.showNumbers and changes
            // only when toggleShowNumbers updates that value.
            Switch(
                checked = viewModel.showNumbers,
                onCheckedChange = { viewModel.toggleShowNumbers(it) }
            )
        }
    }
}
