/*
 * Static setups that place a few pieces at fixed board coordinates for debugging. Each test case
 * first hides pieces 1 to 19, then marks some pieces with presents value 4 and sets their
 * positions on the renderer. It finishes by setting redPotState to 3 and currentPlayer to 0 on the
 * engine. The cases build on each other. Case 1 has pieces 2, 11 and 12. Case 2 adds piece 13 at
 * (0.495, 0.36), and case 3 moves it to (0.54, 0.36). Case 4 adds piece 14 at (0.27, 0.27), and
 * case 5 puts piece 14 at (0.315, -0.54) with piece 13 back at 0.495.
 */
package com.evvabex.carrom3d;

public class TestCase {
	// This class creates some test cases for debugging carrom

	static void hideAll(GameRenderer renderer) {
		// The loop starts at 1, so index 0 of presents is left unchanged; indices 1 to 19 become
		// 0.
		for(int i = 1; i < 20; i++) renderer.presents[i] = 0;
	}
	
	static void testCase1(GameEngine engine) {
		GameRenderer renderer = engine.renderer;
		hideAll(renderer);
		renderer.presents[2] = 4;
		// Every coordinate in these cases is a multiple of 0.045, for example 0.54 = 12 × 0.045
		// and -0.315 = -7 × 0.045.
		renderer.xposPieces[2] = 0.54F;
		renderer.yposPieces[2] = 0.18F;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002F;
		renderer.yposPieces[11] = -0.09F;
		renderer.presents[12] = 4;
		renderer.xposPieces[12] = 0.36F;
		renderer.yposPieces[12] = -0.315F;
		engine.redPotState = 3;
		engine.currentPlayer = 0;
	}
	
	static void testCase2(GameEngine engine) {
		GameRenderer renderer = engine.renderer;
		hideAll(renderer);
		renderer.presents[2] = 4;
		renderer.xposPieces[2] = 0.54F;
		renderer.yposPieces[2] = 0.18F;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002F;
		renderer.yposPieces[11] = -0.09F;
		renderer.presents[12] = 4;
		renderer.xposPieces[12] = 0.36F;
		renderer.yposPieces[12] = -0.315F;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002F;
		renderer.yposPieces[11] = -0.09F;
		renderer.presents[13] = 4;
		renderer.xposPieces[13] = 0.495F;
		renderer.yposPieces[13] = 0.36F;
		engine.redPotState = 3;
		engine.currentPlayer = 0;
	}
	
	static void testCase3(GameEngine engine) {
		GameRenderer renderer = engine.renderer;
		hideAll(renderer);
		renderer.presents[2] = 4;
		renderer.xposPieces[2] = 0.54F;
		renderer.yposPieces[2] = 0.18F;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002F;
		renderer.yposPieces[11] = -0.09F;
		renderer.presents[12] = 4;
		renderer.xposPieces[12] = 0.36F;
		renderer.yposPieces[12] = -0.315F;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002F;
		renderer.yposPieces[11] = -0.09F;
		renderer.presents[13] = 4;
		renderer.xposPieces[13] = 0.54F;
		renderer.yposPieces[13] = 0.36F;
		engine.redPotState = 3;
		engine.currentPlayer = 0;
	}
	
	static void testCase4(GameEngine engine) {
		GameRenderer renderer = engine.renderer;
		hideAll(renderer);
		renderer.presents[2] = 4;
		renderer.xposPieces[2] = 0.54F;
		renderer.yposPieces[2] = 0.18F;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002F;
		renderer.yposPieces[11] = -0.09F;
		renderer.presents[12] = 4;
		renderer.xposPieces[12] = 0.36F;
		renderer.yposPieces[12] = -0.315F;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002F;
		renderer.yposPieces[11] = -0.09F;
		renderer.presents[13] = 4;
		renderer.xposPieces[13] = 0.54F;
		renderer.yposPieces[13] = 0.36F;
		renderer.presents[14] = 4;
		renderer.xposPieces[14] = 0.27F;
		renderer.yposPieces[14] = 0.27F;
		engine.redPotState = 3;
		engine.currentPlayer = 0;
	}
	
	static void testCase5(GameEngine engine) {
		GameRenderer renderer = engine.renderer;
		hideAll(renderer);
		renderer.presents[2] = 4;
		renderer.xposPieces[2] = 0.54F;
		renderer.yposPieces[2] = 0.18F;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002F;
		renderer.yposPieces[11] = -0.09F;
		renderer.presents[12] = 4;
		renderer.xposPieces[12] = 0.36F;
		renderer.yposPieces[12] = -0.315F;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002F;
		renderer.yposPieces[11] = -0.09F;
		renderer.presents[14] = 4;
		renderer.xposPieces[14] = 0.315F;
		renderer.yposPieces[14] = -0.54F;
		renderer.presents[13] = 4;
		renderer.xposPieces[13] = 0.495F;
		renderer.yposPieces[13] = 0.36F;
		engine.redPotState = 3;
		engine.currentPlayer = 0;
	}
	
}
