/*
 * Runs the PIN screen in three modes: creating a PIN, confirming it, and unlocking with it, with
 * an optional biometric unlock alongside the keypad. The mode comes from the launch intent's mode
 * extra, and digit taps build currentPinString until it reaches PinManager.getPinLength();
 * onPinComplete then acts according to the current mode. Creation moves in place from INSTALLATION
 * to REPEAT, holding the first entry in tempPin, and a matching confirmation saves the PIN and may
 * pass through BiometricOfferActivity before returning. Results reach the caller through setResult
 * extras such as auth_method, pin_saved and logout, followed by finish(). After each change to the
 * typed digits, the bullet text, the indicator dots and the delete/fingerprint button are
 * refreshed together.
 */
package com.allara.app

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import java.util.concurrent.Executor

/**
 * Uses the AppCompatActivity constructor that takes a layout, so the content view is already set
 * when super.onCreate returns and findViewById works straight after it.
 */
class PinActivity : AppCompatActivity(R.layout.activity_pin) {

    /**
     * Intent extra keys and mode values shared with callers; any mode string other than the two
     * setup values opens the unlock flow. The request code tags the biometric offer screen so
     * onActivityResult can recognise its result.
     */
    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_TEMP_PIN = "temp_pin"
        const val MODE_INSTALLATION = "installation"
        const val MODE_REPEAT = "repeat"
        const val MODE_ENTER = "enter"
        private const val REQUEST_CODE_BIOMETRIC_OFFER = 2001
    }

    /**
     * Parsed once from the intent, but onPinComplete switches INSTALLATION to REPEAT in place, so
     * code that reads currentMode always sees the live step.
     */
    enum class PinMode {
        INSTALLATION,  // Первое создание пин-кода
        REPEAT,        // Повторение пин-кода
        ENTER          // Вход по пин-коду
    }

    /**
     * ENTER is only the value before onCreate parses the intent; it is replaced there before any
     * view is built.
     */
    private var currentMode: PinMode = PinMode.ENTER
    /**
     * Digits typed so far; appendDigit stops at PinManager.getPinLength(), so it never grows past
     * that, and it is reset to empty after each completed attempt.
     */
    private var currentPinString: String = ""
    /**
     * First entry of a new PIN, compared with the confirmation entry; it can also arrive as the
     * temp_pin extra when the screen opens directly in REPEAT mode. While it is null, a REPEAT
     * comparison never matches.
     */
    private var tempPin: String? = null
    /**
     * Null until initializeViews runs; updatePinIndicators does nothing while it is null.
     */
    private var pinIndicators: List<View>? = null

    private lateinit var pinDisplay: TextView
    private lateinit var titleText: TextView
    private lateinit var descriptionText: TextView
    private var biometricJustEnabled = false
    /**
     * Set by the first onLogout call and not reset, so repeated taps on the confirm button cannot
     * forward the logout twice.
     */
    private var logoutInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Убираем заголовок приложения
        supportActionBar?.hide()
        
        setupStatusBar()
        
        // Получаем параметры из Intent
        val modeString = intent.getStringExtra(EXTRA_MODE) ?: MODE_ENTER
        tempPin = intent.getStringExtra(EXTRA_TEMP_PIN)
        
        // Example: a missing extra, "enter" or any unknown string gives ENTER; only the exact
        // installation and repeat constants select the setup modes.
        currentMode = when (modeString) {
            MODE_INSTALLATION -> PinMode.INSTALLATION
            MODE_REPEAT -> PinMode.REPEAT
            else -> PinMode.ENTER
        }
        
        // Устанавливаем флаг настройки пин-кода для INSTALLATION и REPEAT
        if (currentMode == PinMode.INSTALLATION || currentMode == PinMode.REPEAT) {
            PinManager.setPinSetupInProgress(this, true)
        }
        
        initializeViews()
        applyPinFonts()
        
        // Автоматически вызываем экран с отпечатком пальца, если биометрия подключена и доступна
        // Показываем только когда открываем приложение (MODE_ENTER), не при настройке (INSTALLATION/REPEAT)
        if (currentMode == PinMode.ENTER) {
            val hasBiometric = PinManager.isBiometricEnabled(this)
            val biometricAvailable = PinManager.isBiometricAvailable(this)
            
            // Проверяем, нужно ли показать экран предложения биометрии
            val shouldShowBiometricOffer = PinManager.shouldShowBiometricOffer(this)
            
            // The offer screen takes priority over the automatic prompt; its result comes back to
            // onActivityResult, which in ENTER mode refreshes the title, the description and the
            // delete button.
            if (shouldShowBiometricOffer) {
                // Показываем экран предложения подключить биометрию
                val offerIntent = Intent(this, BiometricOfferActivity::class.java)
                startActivityForResult(offerIntent, REQUEST_CODE_BIOMETRIC_OFFER)
            } else if (hasBiometric && biometricAvailable) {
                // Показываем экран биометрии через небольшую задержку
                Handler(Looper.getMainLooper()).postDelayed({
                    // Runs half a second after onCreate; showBiometricModal checks availability
                    // again itself, and if the device cannot authenticate it only logs and reports
                    // the status.
                    showBiometricModal()
                }, 500)
            }
        }
        
        // Must run after initializeViews, because it reads pinDisplay, which is assigned there.
        setupPinKeyboard()
        
        // Устанавливаем фокус на корневой View
        val root = findViewById<View>(R.id.pinRoot)
        // Posted so the focus request runs after the view is attached and laid out; the buttons
        // are made non-focusable below so that focus stays on the root.
        root.post {
            root.requestFocus()
        }
    }
    
    /**
     * Delegates to setupWhiteStatusBar, which is defined outside this class.
     */
    private fun setupStatusBar() {
        setupWhiteStatusBar()
    }
    
    private fun initializeViews() {
        // Exceptions here are only logged, so a missing view id leaves the lateinit fields
        // unassigned and the next access to them throws.
        try {
            pinDisplay = findViewById(R.id.pinDisplay)
            titleText = findViewById(R.id.titleText)
            descriptionText = findViewById(R.id.descriptionText)
            
            // Получаем индикаторы PIN кода
            pinIndicators = listOf(
                findViewById(R.id.pinDot1),
                findViewById(R.id.pinDot2),
                findViewById(R.id.pinDot3),
                findViewById(R.id.pinDot4)
            )
            
            // Called here so the first frame already shows the mode title, empty indicators and
            // the correct delete button state.
            updateUI()
            updatePinIndicators()
            updateDeleteButton()
        } catch (e: Exception) {
            Log.e("PinActivity", "Error initializing views", e)
            e.printStackTrace()
        }
    }
    
    /**
     * Обновляет UI заголовка и описания в зависимости от режима PIN-кода
     */
    private fun updateUI() {
        // Every mode clears the description, so a message shown earlier, such as the one after
        // enabling biometrics, disappears whenever the mode changes.
        when (currentMode) {
            PinMode.INSTALLATION -> {
                titleText.text = getString(R.string.pin_title_installation)
                setDescriptionText("")
            }
            PinMode.REPEAT -> {
                titleText.text = getString(R.string.pin_title_repeat)
                setDescriptionText("")
            }
            PinMode.ENTER -> {
                // A stored user name goes into the formatted greeting; a null name falls back to
                // the default title.
                val userName = PinManager.getUserName(this)
                titleText.text = if (userName != null) {
                    getString(R.string.pin_title_enter_with_name, userName)
                } else {
                    getString(R.string.pin_title_enter_default)
                }
                setDescriptionText("")
            }
        }
    }

    private fun applyPinFonts() {
        // Each font is applied only if it loads; a null result leaves the layout's own typeface on
        // that view.
        val headingTypeface = ResourcesCompat.getFont(this, R.font.graphik_bold)
            ?.createWeighted(700)
        val uiTypeface = ResourcesCompat.getFont(this, R.font.graphik_medium)
            ?.createWeighted(500)
        val systemTypeface = ResourcesCompat.getFont(this, R.font.cofo_sans_mono_regular)
            ?.createWeighted(400)

        if (headingTypeface != null) {
            titleText.typeface = headingTypeface
        }
        if (uiTypeface != null) {
            pinDisplay.typeface = uiTypeface
        }

        listOf(
            R.id.btn0,
            R.id.btn1,
            R.id.btn2,
            R.id.btn3,
            R.id.btn4,
            R.id.btn5,
            R.id.btn6,
            R.id.btn7,
            R.id.btn8,
            R.id.btn9
        ).forEach { viewId ->
            if (uiTypeface != null) {
                findViewById<TextView>(viewId).typeface = uiTypeface
            }
        }

        if (systemTypeface != null) {
            findViewById<TextView>(R.id.btnExit).typeface = systemTypeface
        }
    }

    /**
     * On API 28 and above Typeface.create builds a variant with the exact numeric weight (700, 500
     * or 400 here); older releases return the loaded font unchanged and rely on the weight built
     * into the font file.
     */
    private fun Typeface.createWeighted(weight: Int): Typeface {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(this, weight, false)
        } else {
            this
        }
    }
    
    /**
     * Управляет видимостью description text
     */
    private fun setDescriptionText(text: String) {
        // Blank text hides the view with GONE, so it takes no space in the layout rather than
        // leaving an empty gap.
        if (text.isBlank()) {
            descriptionText.text = ""
            descriptionText.visibility = View.GONE
        } else {
            descriptionText.text = text
            descriptionText.visibility = View.VISIBLE
        }
    }
    
    private fun setupPinKeyboard() {
        val digitButtons = listOf(
            findViewById<TextView>(R.id.btn0),
            findViewById<TextView>(R.id.btn1),
            findViewById<TextView>(R.id.btn2),
            findViewById<TextView>(R.id.btn3),
            findViewById<TextView>(R.id.btn4),
            findViewById<TextView>(R.id.btn5),
            findViewById<TextView>(R.id.btn6),
            findViewById<TextView>(R.id.btn7),
            findViewById<TextView>(R.id.btn8),
            findViewById<TextView>(R.id.btn9)
        )
        
        val deleteButton = findViewById<ImageView>(R.id.btnDelete)
        val exitTextView = findViewById<TextView>(R.id.btnExit)
        
        digitButtons.forEach { button ->
            // Убираем фокус со всех кнопок
            button.isFocusable = false
            button.isFocusableInTouchMode = false
            button.setOnClickListener {
                // The button's own label is the digit it appends, so each digit button's text in
                // the layout must be that single digit.
                appendDigit(button.text.toString())
            }
        }
        
        // Убираем фокус с кнопки "Выйти"
        exitTextView.isFocusable = false
        exitTextView.isFocusableInTouchMode = false
        
        // Настраиваем кнопку удаления с поддержкой biometric
        deleteButton.isFocusable = false
        deleteButton.isFocusableInTouchMode = false
        // Sets the icon, enabled state and click action that match the current mode and input.
        updateDeleteButton()
        
        exitTextView.setOnClickListener {
            showExitConfirmationDialog()
        }
        
        // With nothing typed yet, this fills the display with spaces up to the PIN length.
        updatePinDisplay()
    }
    
    /**
     * Обновляет кнопку удаления в зависимости от наличия biometric
     */
    private fun updateDeleteButton() {
        val deleteButton = findViewById<ImageView>(R.id.btnDelete)
        
        // In unlock mode with biometrics enabled, the button opens the biometric prompt instead of
        // deleting, regardless of what has been typed; otherwise it acts as a backspace.
        if (currentMode == PinMode.ENTER && PinManager.isBiometricEnabled(this)) {
            // Показываем biometric иконку вместо кнопки удаления
            deleteButton.setImageResource(R.drawable.ic_fingerprint_no_background)
            // Убираем фон
            deleteButton.setBackgroundResource(0)
            // Padding values here are raw pixels, not dp.
            deleteButton.setPadding(20, 20, 20, 20)
            // Убираем disabled стиль
            deleteButton.isEnabled = true
            deleteButton.isClickable = true
            // Tinted with the primary colour; the backspace branch removes the tint so that its
            // drawables keep their own colours.
            deleteButton.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.token_primary))
            // Убеждаемся что иконка не растягивается и сохраняет исходные размеры
            deleteButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
            deleteButton.setOnClickListener {
                showBiometricModal()
            }
        } else {
            // Показываем стандартную backspace иконку
            // Убираем фон
            deleteButton.setBackgroundResource(0)
            deleteButton.setPadding(16, 16, 16, 16)
            // Example: with "12" typed, the filled icon shows at full opacity and a tap deletes
            // one digit; with nothing typed, the outline icon shows at 40% opacity, disabled and
            // with no listener.
            val hasText = currentPinString.isNotEmpty()
            val deleteIconRes = if (hasText) {
                R.drawable.ic_backspace_filled_white_black
            } else {
                R.drawable.ic_backspace_outline_black
            }
            deleteButton.setImageResource(deleteIconRes)
            deleteButton.imageTintList = null // Убираем tint для оригинального цвета drawable
            
            // Управляем прозрачностью: полная непрозрачность когда есть текст, меньшая когда пусто
            deleteButton.alpha = if (hasText) 1.0f else 0.4f
            deleteButton.isEnabled = hasText
            deleteButton.isClickable = hasText
            if (hasText) {
                deleteButton.setOnClickListener {
                    deleteLastDigit()
                }
            } else {
                // Removing the listener as well as disabling the view means a tap on an empty
                // input can never reach deleteLastDigit.
                deleteButton.setOnClickListener(null)
            }
        }
    }
    
    private fun appendDigit(digit: String) {
        // Taps past the required length are ignored. Once the length is reached, the PIN goes to
        // onPinComplete at once with no confirm button; for example, with a length of 4 and "123"
        // typed, tapping 7 gives "1237" and completes.
        if (currentPinString.length < PinManager.getPinLength()) {
            currentPinString += digit
            pinDisplay.text = formatPinDisplay(currentPinString)
            updatePinIndicators()
            updateDeleteButton()
            
            if (currentPinString.length == PinManager.getPinLength()) {
                onPinComplete(currentPinString)
            }
        }
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        when (requestCode) {
            REQUEST_CODE_BIOMETRIC_OFFER -> {
                // Counts as enabled only if the offer screen returned RESULT_OK and set its flag
                // to true; a back press or a missing extra gives false.
                val biometricEnabled = resultCode == RESULT_OK && data?.getBooleanExtra(BiometricOfferActivity.EXTRA_BIOMETRIC_ENABLED, false) == true
                Log.d("PinActivity", "Biometric offer result: enabled=$biometricEnabled, resultCode=$resultCode")
                
                // Если это режим REPEAT (создание PIN), возвращаемся в MainActivity с результатом
                if (currentMode == PinMode.REPEAT) {
                    Log.d("PinActivity", "Returning to MainActivity after PIN setup and biometric offer")
                    val resultIntent = Intent().apply {
                        putExtra("pin_saved", true)
                        putExtra("auth_method", "pin")
                    }
                    setResult(RESULT_OK, resultIntent)
                    finish()
                } else if (currentMode == PinMode.ENTER) {
                    // Если это режим ENTER (вход), просто обновляем UI
                    if (biometricEnabled) {
                        biometricJustEnabled = true
                        setDescriptionText("Биометрия включена. Введите PIN-код")
                    } else {
                        // Rebuilds the greeting the same way updateUI does for ENTER.
                        val userName = PinManager.getUserName(this)
                        titleText.text = if (userName != null) {
                            getString(R.string.pin_title_enter_with_name, userName)
                        } else {
                            getString(R.string.pin_title_enter_default)
                        }
                        setDescriptionText("")
                    }
                    // Refreshed because the offer may have just turned biometrics on, which turns
                    // the delete button into the fingerprint trigger.
                    updateDeleteButton()
                }
            }
        }
    }
    
    private fun deleteLastDigit() {
        if (currentPinString.isNotEmpty()) {
            // Removes only the last character; the guard above makes this a no-op on an empty
            // input.
            currentPinString = currentPinString.dropLast(1)
            pinDisplay.text = formatPinDisplay(currentPinString)
            updatePinIndicators()
            updateDeleteButton()
        }
    }
    
    /**
     * Example: with a length of 4, "12" becomes two bullets followed by two spaces, so the text
     * width stays constant as digits are typed.
     */
    private fun formatPinDisplay(pin: String): String {
        val filledDots = "•".repeat(pin.length)
        val emptySpaces = " ".repeat(PinManager.getPinLength() - pin.length)
        return filledDots + emptySpaces
    }

    private fun updatePinDisplay() {
        pinDisplay.text = formatPinDisplay(currentPinString)
    }

    private fun onPinComplete(pin: String) {
        when (currentMode) {
            PinMode.INSTALLATION -> {
                // Переходим к повторению пин-кода
                tempPin = pin
                currentPinString = ""
                currentMode = PinMode.REPEAT
                NativeSentryDiagnostics.pinLifecycle("pin_screen_opened", "repeat")
                updatePinDisplay()
                updatePinIndicators()
                updateDeleteButton()
                updateUI()
            }
            PinMode.REPEAT -> {
                // On a mismatch the mode stays REPEAT and tempPin is kept, so the next attempt is
                // checked against the same first entry.
                if (pin == tempPin) {
                    // Пин-код подтвержден, сохраняем его
                    PinManager.savePin(this, pin)
                    // Saving a new PIN also resets the failed-attempt counter, so a new PIN starts
                    // with the full allowance.
                    PinManager.resetAttempts(this)
                    NativeSentryDiagnostics.pinLifecycle("pin_created", "installation")
                    
                    currentPinString = ""
                    updatePinIndicators()
                    updateDeleteButton()
                    
                    // When biometrics can be used, the result is deferred: onActivityResult sends
                    // pin_saved once the offer screen returns.
                    if (PinManager.isBiometricAvailable(this)) {
                        // Показываем экран предложения подключить биометрию
                        val offerIntent = Intent(this, BiometricOfferActivity::class.java)
                        startActivityForResult(offerIntent, REQUEST_CODE_BIOMETRIC_OFFER)
                    } else {
                        // Возвращаемся в MainActivity с результатом
                        val resultIntent = Intent().apply {
                            putExtra("pin_saved", true)
                            putExtra("auth_method", "pin")
                        }
                        setResult(RESULT_OK, resultIntent)
                        finish()
                    }
                } else {
                    // Пин-коды не совпадают, начинаем заново
                    NativeSentryDiagnostics.pinLifecycle("pin_failed", "repeat")
                    Toast.makeText(this, "Повторный код введен неверно", Toast.LENGTH_SHORT).show()
                    currentPinString = ""
                    // Cleared directly rather than through formatPinDisplay, so the padding spaces
                    // come back only with the next digit.
                    pinDisplay.text = ""
                    updatePinIndicators()
                    updateDeleteButton()
                }
            }
            PinMode.ENTER -> {
                // Проверяем PIN-код
                if (PinManager.verifyPin(this, pin)) {
                    // PIN-код верный
                    PinManager.resetAttempts(this)
                    // A correct PIN resets the attempt counter and the stored exit time before
                    // returning auth_method pin to the caller.
                    PinManager.clearLastExitTime(this)
                    NativeSentryDiagnostics.pinLifecycle("pin_success", "enter")
                    
                    val resultIntent = Intent().apply {
                        putExtra("auth_method", "pin")
                    }
                    setResult(RESULT_OK, resultIntent)
                    finish()
                } else {
                    // PIN-код неверный
                    val remainingAttempts = PinManager.getRemainingAttempts(this)
                    // The remaining count is read before this failure is recorded. Example: if it
                    // returns 2, the failure is counted and the toast shows 2; once it returns 0,
                    // the next wrong PIN takes the logout branch instead.
                    if (remainingAttempts > 0) {
                        PinManager.incrementFailedAttempts(this)
                        NativeSentryDiagnostics.pinLifecycle("pin_failed", "enter")
                        Toast.makeText(this, "Неверный пин-код, осталось попыток: $remainingAttempts", Toast.LENGTH_SHORT).show()
                        currentPinString = ""
                        pinDisplay.text = ""
                        updatePinIndicators()
                        updateDeleteButton()
                    } else {
                        // Превышен лимит попыток, выходим из аккаунта
                        NativeSentryDiagnostics.pinLifecycle("pin_attempt_limit_logout", "enter")
                        Toast.makeText(this, "Превышен лимит попыток", Toast.LENGTH_SHORT).show()
                        
                        // Local reset: the stored PIN is cleared, a new device id is generated and
                        // the diagnostics scope is reconfigured. The caller receives
                        // RESULT_CANCELED without the logout extra that onLogout sends.
                        PinManager.clearPin(this)
                        // Генерируем новый deviceId через DeviceManager
                        DeviceManager.generateNewDeviceId(this)
                        NativeSentryDiagnostics.configureScope(this)
                        
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                }
            }
        }
    }
    
    private fun showBiometricModal() {
        val biometricManager = BiometricManager.from(this)
        // Для Android 11+ используем canAuthenticate с флагом, для старых версий - без флага
        val canAuthenticateResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
        } else {
            @Suppress("DEPRECATION")
            biometricManager.canAuthenticate()
        }
        
        // Only BIOMETRIC_SUCCESS leads to a prompt; any other status, such as no enrolled
        // fingerprint, is reported as biometry_failed with its status code, and the keypad stays
        // in use.
        if (canAuthenticateResult == BiometricManager.BIOMETRIC_SUCCESS) {
            NativeSentryDiagnostics.biometricLifecycle("biometry_prompt_shown")
            // The main executor makes the callbacks run on the UI thread, so they can change views
            // and finish the activity directly.
            val executor: Executor = ContextCompat.getMainExecutor(this)
            val biometricPrompt = BiometricPrompt(this, executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        // Dismissals by the user or the system (cancel, the Close button, system
                        // cancel) are reported as cancellations; every other error code counts as
                        // a failure. The keypad stays open in both cases.
                        val eventType = if (
                            errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                            errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                            errorCode == BiometricPrompt.ERROR_CANCELED
                        ) "biometry_cancelled" else "biometry_failed"
                        NativeSentryDiagnostics.biometricLifecycle(
                            name = eventType,
                            errorCode = errorCode,
                            errorDescription = errString
                        )
                        // Очищаем description при ошибке
                        setDescriptionText("")
                    }

                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        // При успешной аутентификации по биометрии сбрасываем счетчик попыток
                        PinManager.resetAttempts(this@PinActivity)
                        // Also clears the stored exit time, as a correct PIN does, then returns
                        // auth_method biometric to the caller.
                        PinManager.clearLastExitTime(this@PinActivity)
                        NativeSentryDiagnostics.biometricLifecycle("biometry_success")
                        val resultIntent = Intent().apply {
                            putExtra("auth_method", "biometric")
                        }
                        setResult(RESULT_OK, resultIntent)
                        finish()
                    }

                    // Called for each unrecognised fingerprint while the prompt stays open; the
                    // PIN attempt counter is not touched.
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        NativeSentryDiagnostics.biometricLifecycle("biometry_failed")
                        // При неудачной аутентификации по биометрии НЕ вызываем логаут, просто показываем сообщение
                        Toast.makeText(this@PinActivity, "Отпечаток не распознан. Попробуйте снова.", Toast.LENGTH_SHORT).show()
                    }
                })

            // The Close text is required because device credentials are not allowed; pressing it
            // arrives in onAuthenticationError as ERROR_NEGATIVE_BUTTON.
            val promptInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Для Android 11+ используем setAllowedAuthenticators
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Вход по биометрии")
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                    )
                    .setNegativeButtonText("Закрыть")
                    .build()
            } else {
                // Для старых версий используем устаревший метод
                @Suppress("DEPRECATION")
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Вход по биометрии")
                    .setNegativeButtonText("Закрыть")
                    .build()
            }

            biometricPrompt.authenticate(promptInfo)
        } else {
            NativeSentryDiagnostics.biometricLifecycle(
                name = "biometry_failed",
                errorCode = canAuthenticateResult,
                errorDescription = "biometric_not_available"
            )
            Log.d("PinActivity", "Biometric not available or not enrolled")
        }
    }
    
    /**
     * Same availability check and prompt as showBiometricModal, but with no diagnostics events. On
     * success it finishes without setting a result, so the caller receives RESULT_CANCELED and no
     * auth_method.
     */
    private fun checkBiometricAndAuthenticate() {
        val biometricManager = BiometricManager.from(this)
        // Для Android 11+ используем canAuthenticate с флагом, для старых версий - без флага
        val canAuthenticateResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
        } else {
            @Suppress("DEPRECATION")
            biometricManager.canAuthenticate()
        }
        
        if (canAuthenticateResult == BiometricManager.BIOMETRIC_SUCCESS) {
            val executor: Executor = ContextCompat.getMainExecutor(this)
            val biometricPrompt = BiometricPrompt(this, executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        // Очищаем description при ошибке
                        setDescriptionText("")
                    }

                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        // При успешной аутентификации по биометрии просто закрываем экран
                        // Не выходим из аккаунта и не сбрасываем счетчик попыток
                        finish()
                    }

                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        // При неудачной аутентификации по биометрии НЕ вызываем логаут, просто показываем сообщение
                        Toast.makeText(this@PinActivity, "Отпечаток не распознан. Попробуйте снова.", Toast.LENGTH_SHORT).show()
                    }
                })

            val promptInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Для Android 11+ используем setAllowedAuthenticators
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Вход по биометрии")
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                    )
                    .setNegativeButtonText("Закрыть")
                    .build()
            } else {
                // Для старых версий используем устаревший метод
                @Suppress("DEPRECATION")
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Вход по биометрии")
                    .setNegativeButtonText("Закрыть")
                    .build()
            }

            biometricPrompt.authenticate(promptInfo)
        } else {
            Log.d("PinActivity", "Biometric not available or not enrolled")
        }
    }
    
    private fun showExitConfirmationDialog() {
        // Inflated with a null parent, so the layout params on the dialog root are ignored; the
        // width is set explicitly after show().
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_exit_confirmation, null)
        val dialog: AlertDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        
        // Make dialog window background transparent
        if (dialog.window != null) {
            // A transparent window background means only the inflated layout's own background is
            // visible, not the default dialog frame.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirmExit)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)
        
        btnConfirm.setOnClickListener {
            // The trace id created here is passed to onLogout so that the click and the logout
            // steps share it in the debug log.
            val dialogTraceId = LogoutDebug.newTraceId("pin_exit_dialog_confirm")
            LogoutDebug.log(
                traceId = dialogTraceId,
                tag = "PinActivity.showExitConfirmationDialog",
                message = "click btnConfirmExit -> onLogout()"
            )
            // Dismissed first so that the dialog does not outlive the activity that onLogout
            // finishes.
            dialog.dismiss()
            onLogout(traceId = dialogTraceId, origin = "pin_exit_dialog")
        }
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.show()
        
        if (dialog.window != null) {
            // Get actual screen width
            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            // Sized after show() so the window exists with its final attributes; example: a 1080
            // px wide screen gives a 972 px dialog, with height following the content.
            val dialogWidth = (screenWidth * 0.9).toInt()
            
            // Make dialog nearly full width
            dialog.window!!.setLayout(
                dialogWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT  // Let content determine height
            )
        }
    }
    
    private fun onLogout(
        traceId: String = LogoutDebug.newTraceId("pin_onLogout"),
        origin: String = "unknown"
    ) {
        // Guard against re-entry; once set, later calls return at once.
        if (logoutInProgress) return
        logoutInProgress = true
        // Captured only for the debug log, so it can be compared with the id after a fallback
        // logout.
        val deviceIdBefore = DeviceManager.getDeviceId(this)
        val hasPinBefore = PinManager.hasPin(this)
        LogoutDebug.log(
            traceId = traceId,
            tag = "PinActivity.onLogout",
            message = "start origin=$origin deviceIdBefore=${LogoutDebug.idSummary(deviceIdBefore)} hasPinBefore=$hasPinBefore"
        )

        // Normal path: logout is handed to the caller through RESULT_CANCELED plus logout=true;
        // this screen clears nothing itself.
        try {
            // Возвращаем logout в MainActivity через результат
            val resultIntent = Intent().apply {
                putExtra("logout", true)
            }
            setResult(RESULT_CANCELED, resultIntent)
            LogoutDebug.log(
                traceId = traceId,
                tag = "PinActivity.onLogout",
                message = "forward logout=true to MainActivity via result -> finish()"
            )
            finish()
        } catch (e: Exception) {
            // Reached only if forwarding the result throws; the screen then carries out the logout
            // itself.
            Log.e("PinActivity", "[$traceId] failed to forward logout result, fallback to direct logout", e)
            // Fallback: выполняем выход напрямую
            try {
                // Uses apiBaseUrl when configured, otherwise webViewUrl, to delete the server
                // session; a failure is logged and the local cleanup below still runs.
                val config = ConfigManager.loadConfig(this)
                val baseUrl = config.apiBaseUrl ?: config.webViewUrl
                LogoutDebug.log(
                    traceId = traceId,
                    tag = "PinActivity.onLogout",
                    message = "fallback direct logout baseUrl=$baseUrl"
                )
                DeviceSessionApi.deleteSession(this, baseUrl)
            } catch (e2: Exception) {
                Log.e("PinActivity", "[$traceId] fallback error calling DeviceSessionApi.deleteSession", e2)
            }

            // The new device id is kept only for the log message that follows.
            val newDeviceId = DeviceManager.generateNewDeviceId(this)
            NativeSentryDiagnostics.configureScope(this)
            PinManager.clearPin(this)
            LogoutDebug.log(
                traceId = traceId,
                tag = "PinActivity.onLogout",
                message = "fallback done local logout: deviceIdAfter=${LogoutDebug.idSummary(newDeviceId)} -> WelcomeActivity"
            )

            val intent = Intent(this, WelcomeActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK discards the existing back stack, so the
                // welcome screen becomes the only entry in a fresh task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finish()
        }
    }
    
    override fun onBackPressed() {
        // Обработка back button зависит от режима
        when (currentMode) {
            PinMode.INSTALLATION -> {
                // В режиме INSTALLATION разрешаем отмену и возврат в MainActivity
                Log.d("PinActivity", "Back pressed in $currentMode mode, cancelling")
                // RESULT_CANCELED without extras: the caller sees neither logout nor auth_method.
                setResult(RESULT_CANCELED)
                super.onBackPressed()
            }
            PinMode.REPEAT -> {
                // В режиме REPEAT возвращаемся к режиму INSTALLATION
                Log.d("PinActivity", "Back pressed in REPEAT mode, returning to INSTALLATION")
                // Going back from REPEAT starts a fresh INSTALLATION screen, which discards the
                // first entry. This instance hands its caller on, so the new screen's result
                // reaches it.
                val intent = Intent(this, PinActivity::class.java).apply {
                    putExtra(EXTRA_MODE, MODE_INSTALLATION)
                    // FORWARD_RESULT works only with plain startActivity, not
                    // startActivityForResult, and needs this instance to finish, which happens
                    // straight after.
                    addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                }
                startActivity(intent)
                finish()
            }
            PinMode.ENTER -> {
                // В режиме ENTER разрешаем отмену и возврат в MainActivity
                Log.d("PinActivity", "Back pressed in ENTER mode, cancelling")
                // Same plain cancel as in INSTALLATION; the PIN attempt counter is left as it is.
                setResult(RESULT_CANCELED)
                super.onBackPressed()
            }
        }
    }
    
    private fun updatePinIndicators() {
        // Colours the first N dots, where N is the typed length, with the primary colour and the
        // rest grey. Example: with "12" typed, dots one and two are primary and dots three and
        // four are grey.
        pinIndicators?.let { indicators ->
            val filledDots = currentPinString.length
            val filledColor = ContextCompat.getColor(this, R.color.token_primary)
            val borderColor = ContextCompat.getColor(this, R.color.gray_pin_indicator)
            
            // Only the four dot views found in initializeViews are tinted, whatever the PIN
            // length.
            indicators.forEachIndexed { index, indicator ->
                val color = if (index < filledDots) {
                    filledColor // Заполненные индикаторы - основной цвет
                } else {
                    borderColor // Неактивные индикаторы - серый цвет
                }
                indicator.backgroundTintList = ColorStateList.valueOf(color)
            }
        }
    }
}
