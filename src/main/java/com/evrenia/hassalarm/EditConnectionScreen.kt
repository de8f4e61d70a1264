/*
 * Shows an editable form for one connection: host, access type, token, entity ID and a
 * legacy-entity switch. Each field reads its value from the model's flows through collectAsState
 * and writes every edit straight back into the model's holder, so the model holds the only copy of
 * the draft. Leaving the screen is guarded by the model's isDirty flag, which can raise a discard
 * dialog. The test button hands the current draft to TestConnectionActivity without saving it. The
 * save button calls model.save(), shows a toast and closes the Activity.
 */
package com.evrenia.hassalarm

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The default viewModel() gives the model scoped to the nearest ViewModelStoreOwner, so the draft
 * outlives recomposition and is shared with anything else asking for the same model type.
 */
@Composable
fun EditConnectionScreen(model: EditConnectionViewModel = viewModel()) {
    val context = LocalContext.current

    // collectAsState turns each flow into Compose state, so any change to the model's value
    // recomposes the fields that read it.
    val host by model.host.collectAsState()
    val token by model.token.collectAsState()
    val entityId by model.entityId.collectAsState()
    val accessType by model.accessType.collectAsState()
    val isEntityLegacy by model.isEntityLegacy.collectAsState()

    // This flag is held with remember, not rememberSaveable, so an open discard dialog is not
    // restored if the Activity is recreated.
    var showDiscard by remember { mutableStateOf(false) }

    // Back and the close icon go through this check so unsaved edits are never dropped silently;
    // finish() runs only when the context really is an Activity.
    fun onBackKey() {
        // The check reads isDirty at the moment of the press, so it reflects every edit made so
        // far.
        if (model.isDirty) {
            showDiscard = true
        } else {
            (context as? Activity)?.finish()
        }
    }

    // BackHandler catches the system back gesture while this screen is composed, so system back
    // cannot finish the Activity without the dirty check.
    BackHandler { onBackKey() }

    // Tapping outside the dialog and pressing Cancel both only hide it and keep the edits. Discard
    // closes the Activity without calling save().
    if (showDiscard) {
        AlertDialog(
            onDismissRequest = { showDiscard = false },
            confirmButton = {
                Button(onClick = {
                    showDiscard = false
                    (context as? Activity)?.finish()
                }) {
                    Text(text = stringResource(R.string.action_discard_changes))
                }
            },
            dismissButton = {
                Button(onClick = { showDiscard = false }) {
                    Text(text = stringResource(R.string.cancel))
                }
            },
            title = { Text(text = stringResource(R.string.title_are_you_sure)) },
            text = { Text(text = stringResource(R.string.message_discard_changes)) }
        )
    }

    // windowInsetsPadding keeps the bar and form clear of the status and navigation bars.
    Scaffold(
        modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(R.string.title_edit_connection)) },
                navigationIcon = {
                    IconButton(onClick = { onBackKey() }) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = "")
                    }
                },
                backgroundColor = MaterialTheme.colors.primary
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(14.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // The field is controlled. It shows only what the model holds, so a value the model
            // changes or refuses is what the user sees.
            OutlinedTextField(
                value = host,
                onValueChange = { model.host.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = stringResource(R.string.key_hostname)) }
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = stringResource(R.string.key_type))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The selectable modifier sits on the RadioButton itself, not on the Row, so
                // tapping the label text beside it does not change the access type. Both handlers
                // set the same value.
                RadioButton(
                    modifier = Modifier.selectable(
                        selected = (accessType == AccessType.LONG_LIVED_TOKEN),
                        onClick = { model.accessType.value = AccessType.LONG_LIVED_TOKEN }
                    ),
                    selected = (accessType == AccessType.LONG_LIVED_TOKEN),
                    onClick = { model.accessType.value = AccessType.LONG_LIVED_TOKEN }
                )
                Text(text = stringResource(R.string.key_is_token))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    modifier = Modifier.selectable(
                        selected = (accessType == AccessType.WEB_HOOK),
                        onClick = { model.accessType.value = AccessType.WEB_HOOK }
                    ),
                    selected = (accessType == AccessType.WEB_HOOK),
                    onClick = { model.accessType.value = AccessType.WEB_HOOK }
                )
                Text(text = stringResource(R.string.key_is_webhook))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    modifier = Modifier.selectable(
                        selected = (accessType == AccessType.LEGACY_API_KEY),
                        onClick = { model.accessType.value = AccessType.LEGACY_API_KEY }
                    ),
                    selected = (accessType == AccessType.LEGACY_API_KEY),
                    onClick = { model.accessType.value = AccessType.LEGACY_API_KEY }
                )
                Text(text = stringResource(R.string.key_is_legacy))
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The token field and its label follow the chosen access type. Switching type keeps
            // the typed text and only changes how it is labelled and masked.
            OutlinedTextField(
                value = token,
                onValueChange = { model.token.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(
                        text = when (accessType) {
                            // This when has no else branch, so it compiles only because these
                            // three cases cover every AccessType. A new type would need its own
                            // branch here.
                            AccessType.LONG_LIVED_TOKEN -> stringResource(R.string.key_is_token)
                            AccessType.WEB_HOOK -> stringResource(R.string.key_is_webhook)
                            AccessType.LEGACY_API_KEY -> stringResource(R.string.key_is_legacy)
                        }
                    )
                },
                visualTransformation = if (
                    accessType == AccessType.LONG_LIVED_TOKEN
                    || accessType == AccessType.LEGACY_API_KEY
                ) {
                    // The token and the legacy key are masked on screen. The stored value is the
                    // plain text.
                    PasswordVisualTransformation()
                } else {
                    // A webhook ID is shown as typed, so it can be checked.
                    VisualTransformation.None
                }
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = entityId,
                onValueChange = { model.entityId.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = stringResource(R.string.key_entity_id)) }
            )
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With WEB_HOOK the switch is only disabled. Its stored value is kept, and both
                // Test and Save still pass isEntityLegacy along.
                Switch(
                    checked = isEntityLegacy,
                    onCheckedChange = { model.isEntityLegacy.value = it },
                    enabled = (accessType != AccessType.WEB_HOOK)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = stringResource(R.string.is_input_legacy))
            }

            Spacer(modifier = Modifier.weight(1f))

            // The intent is built from the collected state at click time. This lets a connection
            // be tested before saving, because the draft is passed, not stored values. Nothing
            // here calls save().
            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val intent = TestConnectionActivity.createIntent(
                        context = context,
                        host = host,
                        token = token,
                        entityId = entityId,
                        accessType = accessType,
                        isEntityLegacy = isEntityLegacy
                    )
                    context.startActivity(intent)
                }
            ) {
                Text(text = stringResource(R.string.action_connection_test))
            }
            Spacer(modifier = Modifier.height(5.dp))
            // The order is save, then toast, then finish. finish() is called directly rather than
            // through onBackKey, so no discard dialog appears after saving.
            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    model.save()
                    Toast.makeText(context, R.string.toast_saved, Toast.LENGTH_SHORT).show()
                    (context as? Activity)?.finish()
                }
            ) {
                Text(text = stringResource(R.string.save))
            }
        }
    }
}

/**
 * The preview calls EditConnectionScreen with its default argument, so it obtains a real
 * EditConnectionViewModel through viewModel().
 */
@Preview(showBackground = true)
@Composable
fun EditConnectionScreenPreview() {
    EditConnectionScreen()
}
