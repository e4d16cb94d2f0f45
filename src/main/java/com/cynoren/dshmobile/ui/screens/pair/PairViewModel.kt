package com.cynoren.dshmobile.ui.screens.pair

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cynoren.dshmobile.connection.ConnectionManager
import com.cynoren.dshmobile.connection.HarnessClientFactory
import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.connection.RelayCredentialStore
import com.cynoren.dshmobile.connection.RelayIdentity
import com.cynoren.dshmobile.connection.endpointKey
import com.cynoren.dshmobile.core.wire.ObservedKey
import com.cynoren.dshmobile.core.wire.PairingPayloadResult
import com.cynoren.dshmobile.core.wire.RelayOrigin
import com.cynoren.dshmobile.core.wire.RelayPairOutcome
import com.cynoren.dshmobile.core.wire.RelayPairing
import com.cynoren.dshmobile.core.wire.RelayTls
import com.cynoren.dshmobile.core.wire.TransportFailure

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * Orchestrates pairing. Parses scanned codes, finds the host, performs the claim,
 * persists the resulting credential and hands it to the [ConnectionManager] — or
 * reports a precise failure to the UI.
 */
@HiltViewModel
class PairViewModel
    @Inject
    constructor(
        private val hostsStore: HostsStore,
        private val credentials: RelayCredentialStore,
        private val clientFactory: HarnessClientFactory,
        private val connectionManager: ConnectionManager,
        private val okHttpClient: OkHttpClient,
    ) : ViewModel() {
        private val _state = MutableStateFlow(PairUiState())
        val state: StateFlow<PairUiState> = _state.asStateFlow()

        /**
         * Fill the address, unless one has already been entered.
         */
        fun prefill(url: String) {
            // A typed address is never overwritten.
            if (_state.value.url.isBlank()) _state.update { it.copy(url = url) }
        }

        fun setUrl(value: String) {
            // Editing a field clears the shown failure so a stale error doesn't linger.
            _state.update { it.copy(url = value, failure = null) }
        }

        fun setCode(value: String) {
            // Keep only the digits, so a pasted code with spaces in it still works.
            val digits = value.filter(Char::isDigit)
            _state.update { it.copy(code = digits, failure = null) }
        }

        fun setDeviceName(value: String) {
            _state.update { it.copy(deviceName = value) }
        }

        fun clearFailure() {
            _state.update { it.copy(failure = null) }
        }

        /**
         * A pairing payload arrived: reject one that isn't a pairing code, is too new for
         * this build or has expired; otherwise prefill the fields and claim immediately.
         */
        fun onScanned(text: String) {
            when (val result = RelayPairing.parsePayload(text)) {
                is PairingPayloadResult.NotAPairingCode ->
                    _state.update { it.copy(failure = PairFailure.NotAPairingCode) }
                is PairingPayloadResult.TooNew ->
                    _state.update { it.copy(failure = PairFailure.TooNew(result.version)) }
                is PairingPayloadResult.Valid -> {
                    val payload = result.payload
                    // A payload is only good until it expires.
                    if (!payload.isLive(System.currentTimeMillis())) {
                        _state.update { it.copy(failure = PairFailure.Expired) }
                        return
                    }
                    _state.update {
                        it.copy(
                            url = payload.url,
                            code = payload.code,
                            scanned = payload,
                            failure = null,
                        )
                    }
                    claim(payload.url, payload.code, payload.fingerprint)
                }
            }
        }

        /** Claim from the typed fields. */
        fun submit() {
            val current = _state.value
            val url = current.url.trim()
            // The address is checked trimmed. The code only needs to be non-blank, since setCode
            // already keeps only its digits.
            if (url.toHttpUrlOrNull() == null) {
                _state.update { it.copy(failure = PairFailure.InvalidUrl) }
                return
            }
            if (current.code.isBlank()) {
                _state.update { it.copy(failure = PairFailure.InvalidCode) }
                return
            }
            claim(url, current.code, pinnedFingerprint = null)
        }

        // pinnedFingerprint is non-null when the claim arrived from a scanned code; it pins
        // the client instead of trusting the key seen on first use.
        private fun claim(
            url: String,
            code: String,
            pinnedFingerprint: String?,
        ) {
            // Claiming is published synchronously, before the coroutine starts, so the UI reflects
            // it at once.
            _state.update { it.copy(stage = PairStage.Claiming, failure = null) }
            viewModelScope.launch {
                // Discovery may name a different origin; the whole claim then runs against it.
                val origin =
                    when (val resolved = RelayPairing.locate(url, okHttpClient)) {
                        is RelayOrigin.Redirected -> resolved.origin
                        else -> url
                    }
                // Discovery can hand back an origin that does not parse even when the typed
                // address did, so it is checked again here.
                val httpUrl = origin.toHttpUrlOrNull()
                if (httpUrl == null) {
                    fail(PairFailure.InvalidUrl)
                    return@launch
                }
                // HttpUrl fills in the scheme's default port when none is written, so the address
                // always has one. It names the resolved origin, so failures point at the host
                // actually dialled.
                val address = "${httpUrl.host}:${httpUrl.port}"

                val observedPin = ObservedKey()
                val client =
                    when {
                        pinnedFingerprint != null -> clientFactory.httpClient(pinnedFingerprint)
                        // Only this client is given observedPin, so only an https claim without a
                        // scanned fingerprint can record a key in it.
                        httpUrl.scheme == "https" -> RelayTls.trustOnFirstUseClient(okHttpClient, observedPin)
                        else -> okHttpClient
                    }
                // The name is read when the claim runs, so an edit made while discovery was in
                // progress still counts.
                val name = _state.value.deviceName.ifBlank { defaultDeviceName() }
                val claim = RelayPairing.claim(origin, code, name, client)

                when (claim) {
                    is RelayPairOutcome.Paired -> {
                        // A fingerprint from the scanned code takes precedence over whatever key
                        // the handshake recorded.
                        val pin = pinnedFingerprint ?: observedPin.pin
                        enrol(httpUrl, claim, pin)
                    }
                    RelayPairOutcome.Rejected -> fail(PairFailure.Rejected)
                    RelayPairOutcome.HostRefused -> fail(PairFailure.HostRefused(address))
                    RelayPairOutcome.NotARelay -> fail(PairFailure.NotARelay(address))
                    is RelayPairOutcome.RateLimited -> fail(PairFailure.RateLimited(claim.retryAfterSeconds))
                    is RelayPairOutcome.Unreachable ->
                        fail(
                            if (claim.kind == TransportFailure.CERTIFICATE_PIN) {
                                // A pin failure is reported apart from plain unreachability,
                                // because the host answered with a different key.
                                PairFailure.CertificateMismatch(address)
                            } else {
                                PairFailure.Unreachable(address)
                            },
                        )
                }
            }
        }

        private suspend fun enrol(
            url: HttpUrl,
            claim: RelayPairOutcome.Paired,
            pin: String?,
        ) {
            val response = claim.response
            // Remember the origin as it will be dialled, with its path kept as the relay base path.
            val path = url.encodedPath.trimEnd('/')
            val relay =
                RelayIdentity(
                    deviceId = response.deviceId,
                    // Whether the relay is reached over https.
                    useTls = url.scheme == "https",
                    // The key the desktop published, when it named one; otherwise the key
                    // the handshake showed.
                    fingerprint = response.fingerprint ?: pin,
                    tokenExpiresAt = response.expiresAt,
                )
            // Store the claimed token under the id the host gets, before the host is remembered:
            // a host that joins the list is probed at once, with its credential.
            credentials.put(endpointKey(url.host, url.port, relay.useTls, path), response.token)
            val host =
                hostsStore.rememberHost(
                    host = url.host,
                    displayName = url.host,
                    port = url.port,
                    tls = false,
                    relay = relay,
                    relayBasePath = path,
                )

            // Publish Paired before dialling, so a failed connect doesn't undo the visible
            // result of a pairing that already happened.
            _state.update { it.copy(stage = PairStage.Paired, failure = null, paired = host) }
            // The host and its credential are already stored, so the connection reads them in
            // their final form.
            connectionManager.connect(host)
        }

        /** Return to idle after the success handoff. */
        fun acknowledgePaired() {
            // paired is cleared with the stage so the handoff isn't repeated.
            _state.update { it.copy(stage = PairStage.Idle, paired = null) }
        }

        private fun fail(failure: PairFailure) {
            // Every failure returns to Idle so another claim can start.
            _state.update { it.copy(stage = PairStage.Idle, failure = failure) }
        }
    }
