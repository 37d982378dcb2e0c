/*
 * Calibration screen. The 10 ml button sends a calibration frame with flag byte 0 and value 10,
 * then shows the input row; submit sends the typed amount in a frame with flag byte 1 and hides
 * the row. Leaving sends back, in an 0x6D packet, the page mode that setting saved in
 * reservedInt7, then finishes.
 */
package com.pritavo.StepperMotor;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainControllerDosing.R;

public class stepperCelibrate extends AppCompatActivity{
	Button submitButton;
	EditText valueInput;
	LinearLayout inputLayout;
	Button calibrate10mlButton;
	Button exitButton;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stepper_celibrate_page);
		inputLayout = (LinearLayout) findViewById(R.id.inputCalibrateValueView);
		valueInput = (EditText) findViewById(R.id.stepperCalibrateText);

		submitButton = (Button) findViewById(R.id.stepperCelibrateBtn);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String value = valueInput.getText().toString();

				// Empty, non-numeric or zero input sends nothing and leaves the input row visible.
				if (value.isEmpty()) {
					return;
				}
				float a;
				try {
					a = Float.valueOf(value);
				} catch (NumberFormatException e) {
					return;
				}
				if(a == 0) return;

				// The amount is split into base-100 parts, each cast to a byte: 12.5 gives
				// 12.5/100 -> 0, 12.5%100 -> 12 and 1250%100 -> 50, so the bytes are 0, 12, 50.
				final byte[] sendData = {(byte)67, (byte)65, (byte)76, (byte)1, (byte)10, (byte)(a / 100),
						(byte)(a % 100), (byte)((a * 100) % 100)};
				mainStepperMotor.connection.sendFrame(sendData, 5);
				inputLayout.setVisibility(View.INVISIBLE);
			}
		});

		exitButton = (Button) findViewById(R.id.backSearchBtn);
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restores the mode that was saved before calibration started.
				final byte[] sendData = {(byte)0x6D, (byte)mainStepperMotor.reservedInt7
						,(byte)0, (byte)0, (byte)0,(byte)0, (byte)0,(byte)0};
				StepperTcpClient.sendPacket(sendData);
				stepperCelibrate.this.finish();
			}
		});

		calibrate10mlButton = (Button) findViewById(R.id.calibrate10ml);
		calibrate10mlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				byte[] sendData = {67, 65, 76, 0, 10, 0, 0, 0};
				mainStepperMotor.connection.sendFrame(sendData, 5);
				inputLayout.setVisibility(View.VISIBLE);
			}
		});
	}

}
