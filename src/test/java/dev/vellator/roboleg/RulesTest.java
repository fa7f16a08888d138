/*
 * Unit tests for the mod's pure rule classes: engine heat and fuel, laser heat, jump charge,
 * altitude hold, flight response, control masks, gait order and pace, clearance, joint servo, gyro
 * and leg load. These are called directly with chosen numbers. Each nested class covers one area.
 * Each test runs a sequence of calls on a fresh object or a static function, so the expected
 * values serve as worked examples of each rule.
 */
package dev.vellator.roboleg;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.joml.Quaterniond;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, in the classes that need no host. */
class RulesTest {

    @Nested
    class Engine {
        @Test
        void dryCycleHeatsToLockAndRestartsOnlyBelowAQuarter() {
            EngineCycle cycle = new EngineCycle();
            cycle.load(1000, false);
            int ticks = 0;
            while (cycle.tick(true, false, 1, 100, 100)) ticks++;
            assertEquals(99, ticks, "locks on the tick heat reaches full");
            assertTrue(cycle.locked);
            assertEquals(900, cycle.fuel, 1e-9, "the locking tick still burns");
            // The lock holds through 74 more ticks and lifts on the 75th; only the tick after that
            // runs again.
            for (int i = 0; i < 74; i++) assertFalse(cycle.tick(true, false, 1, 100, 100));
            assertTrue(cycle.locked, "still locked above 0.25");
            assertFalse(cycle.tick(true, false, 1, 100, 100));
            assertFalse(cycle.locked);
            assertTrue(cycle.tick(true, false, 1, 100, 100));
        }

        @Test
        void waterKeepsItCoolAndShortWaterIsRefused() {
            EngineCycle cycle = new EngineCycle();
            // Loading Integer.MAX_VALUE with true gives fuel that 1000 running ticks leave
            // untouched, while the water holds heat at exactly 0.
            cycle.load(Integer.MAX_VALUE, true);
            for (int i = 0; i < 1000; i++) assertTrue(cycle.tick(true, true, 1, 100, 100));
            assertEquals(0, cycle.heat);
            assertEquals(Integer.MAX_VALUE, cycle.fuel, "infinite fuel never drains");
            cycle.coolant = 0.5;
            // With 0.5 coolant, cooling(2.3, 1) returns -1 and takes nothing; cooling(2.3, 2)
            // returns 2 and takes 0.3, leaving 0.2.
            assertEquals(-1, cycle.cooling(2.3, 1));
            assertEquals(0.5, cycle.coolant);
            assertEquals(2, cycle.cooling(2.3, 2));
            assertEquals(0.2, cycle.coolant, 1e-9);
        }

        @Test
        void boostAndStroke() {
            // Zero modules give 0, two give 1.5, three give 2, and a fourth drops the boost back
            // to 0.
            assertEquals(0, EngineCycle.boost(0));
            assertEquals(1.5, EngineCycle.boost(2));
            assertEquals(2, EngineCycle.boost(3));
            assertEquals(0, EngineCycle.boost(4), "a fourth module gives nothing");
            assertEquals(.75 / 16, EngineCycle.piston(300, 1), 1e-12);
        }

        @Test
        void fuelBudgetFillsTheFirstFreeBurnerAndFormatsTime() {
            // Arrays {10, 0} and {5, 5} with 2 leave 5, and no entries at all leave 0.
            assertEquals(5, EngineFuelBudget.remaining(new double[] {10, 0}, new double[] {5, 5}, 2));
            assertEquals(0, EngineFuelBudget.remaining(new double[0], new double[] {5}, 1));
            // Ticks are read at twenty a second: 72,020 ticks are 3,601 s and read 1h 00m 01s,
            // 1,201 ticks are 60.05 s and read 1m 01s, a negative time reads 0s and NaN reads ∞.
            assertEquals("1h 00m 01s", EngineFuelBudget.time(72_020));
            assertEquals("1m 01s", EngineFuelBudget.time(1201));
            assertEquals("0s", EngineFuelBudget.time(-5));
            assertEquals("∞", EngineFuelBudget.time(Double.NaN));
        }
    }

    @Nested
    class Laser {
        @Test
        void heatsToTheLockWhichClearsOnlyWhenCold() {
            LaserThermal thermal = new LaserThermal();
            int ticks = 0;
            while (!thermal.overheated()) {
                thermal.tick(true, false);
                ticks++;
            }
            // A normal beam adds 3/400 a tick, so heat reaches 1 on tick 134, since 133 ticks give
            // only 0.9975.
            assertEquals(134, ticks);
            thermal.tick(true, false);
            assertEquals(1 - 1 / 240.0, thermal.heat(), 1e-9, "a locked laser cools and does not fire");
            // After 239 cooling ticks at 1/240, heat is 1/240 and the lock still holds; the next
            // tick brings heat to 0 and clears it.
            for (int i = 0; i < 238; i++) thermal.tick(true, false);
            assertTrue(thermal.overheated());
            thermal.tick(false, false);
            assertFalse(thermal.overheated());
            assertEquals(0, thermal.heat());
        }

        @Test
        void wideBeamHeatsTwiceAsFastAndCoolantSlowsIt() {
            LaserThermal wide = new LaserThermal(), cooled = new LaserThermal();
            wide.tick(true, true);
            cooled.tick(true, false, 0.5);
            // A wide beam adds 6/400, twice the normal 3/400, and coolant 0.5 halves the normal
            // rate to 1.5/400.
            assertEquals(6 / 400.0, wide.heat(), 1e-12);
            assertEquals(1.5 / 400.0, cooled.heat(), 1e-12);
            // A NaN heat is restored as 0, and with no heat the saved lock flag does not hold.
            wide.restore(Double.NaN, true);
            assertEquals(0, wide.heat());
            assertFalse(wide.overheated(), "no lock without heat");
        }
    }

    @Nested
    class Jump {
        @Test
        void firesOnceAHoldAndOnlyWhenReady() {
            JumpCharge charge = new JumpCharge();
            assertFalse(charge.tick(true, false, 0.1, 0.5));
            assertEquals(0, charge.progress());
            int fired = 0;
            // Rising 0.1 a tick, the charge reaches 0.5 and fires once during the 20-tick hold,
            // then stops holding until the button is let go.
            for (int i = 0; i < 20; i++) if (charge.tick(true, true, 0.1, 0.5)) fired++;
            assertEquals(1, fired);
            assertFalse(charge.holding());
            charge.tick(false, true, 0.1, 0.5);
            // After the release a fresh hold needs five ticks of 0.1 to reach 0.5, so it fires on
            // the fifth.
            for (int i = 0; i < 4; i++) assertFalse(charge.tick(true, true, 0.1, 0.5));
            assertTrue(charge.tick(true, true, 0.1, 0.5), "a new hold charges again");
        }
    }

    @Nested
    class Flight {
        @Test
        void targetStepsEverySecondCallAndStaysBelowTheCap() {
            AltitudeHold hold = new AltitudeHold();
            // Both 10.6 and 20 give 11 against a cap of 12, and a NaN first value falls back to
            // the third argument, 3.
            assertEquals(11, AltitudeHold.target(10.6, 0, 0, 12));
            assertEquals(11, AltitudeHold.target(20, 0, 0, 12));
            assertEquals(3, AltitudeHold.target(Double.NaN, 1, 3, 12));
            // Holding up from 5 gives 6, 5, 6, so the step lands on alternate calls; a reversed
            // direction steps to 4 at once.
            assertEquals(6, hold.adjust(5, 1, 0, 100));
            assertEquals(5, hold.adjust(5, 1, 0, 100));
            assertEquals(6, hold.adjust(5, 1, 0, 100));
            assertEquals(4, hold.adjust(5, -1, 0, 100), "a new direction steps at once");
        }

        @Test
        void regulatorRaisesPowerWhenLowAndMovesAtMostAStep() {
            AltitudeHold hold = new AltitudeHold();
            hold.reset(0.5);
            double power = hold.update(100, 50, 0, 0.5);
            // With arguments 100 and 50 the power rises from 0.5 by one step of 0.025; swapping
            // them lowers it, and a NaN reading returns the last argument, 0.3.
            assertEquals(0.525, power, 1e-12);
            assertTrue(hold.update(50, 100, 0, 0.5) < 0.5);
            assertEquals(0.3, hold.update(Double.NaN, 0, 0, 0.3));
        }

        @Test
        void flightResponseMovesByTheResponseTime() {
            // Response 250 covers 0.2 of the gap in one call, response 0 jumps to the target
            // clamped from 3 to 1, and a response of a million still moves at least 0.05.
            assertEquals(0.2, ControlMath.flightResponse(0, 1, 250), 1e-12);
            assertEquals(1, ControlMath.flightResponse(0, 3, 0));
            assertEquals(-0.05, ControlMath.flightResponse(0, -1, 1_000_000), 1e-12);
        }
    }

    @Nested
    class Controls {
        @Test
        void maskDecodesToANormalisedCommand() {
            ControlMath.Command diagonal = ControlMath.decode(ControlMath.FORWARD | ControlMath.STRAFE_RIGHT);
            // Forward plus right strafe is scaled to length 1, √0.5 on each axis.
            assertEquals(Math.sqrt(0.5), diagonal.forward(), 1e-12);
            assertEquals(Math.sqrt(0.5), diagonal.strafe(), 1e-12);
            ControlMath.Command cancel = ControlMath.decode(ControlMath.FORWARD | ControlMath.BACK | ControlMath.LEFT
                    | ControlMath.JUMP | ControlMath.LOWER);
            // Forward and back cancel to 0, while left alone still gives a turn of 1 and lower
            // gives a clearance of -1.
            assertEquals(0, cancel.forward());
            assertEquals(1, cancel.turn());
            assertTrue(cancel.jump());
            assertEquals(-1, cancel.clearance());
            assertFalse(ControlMath.decode(ControlMath.LEFT | ControlMath.RIGHT).moving());
        }

        @Test
        void groupsAndYawLimits() {
            // Sign pairs map to groups: (0,0) to 1, (1,-1) to 0, (-1,-1) to 2 and (-1,1) to 3.
            assertEquals(1, ControlMath.group(0, 0));
            assertEquals(0, ControlMath.group(1, -1));
            assertEquals(2, ControlMath.group(-1, -1));
            assertEquals(3, ControlMath.group(-1, 1));
            assertEquals(90, ControlMath.clampYaw(120));
            // NaN is rejected with an exception rather than clamped like 120 is.
            assertThrows(IllegalArgumentException.class, () -> ControlMath.clampYaw(Double.NaN));
        }
    }

    @Nested
    class Gait {
        @Test
        void legsInterleaveRoundRobinAcrossGroups() {
            List<String> legs = List.of("a0", "a1", "b0", "d0", "x");
            List<String> order = GaitOrder.interleave(legs, leg -> switch (leg.charAt(0)) {
                case 'a' -> 0;
                case 'b' -> 1;
                case 'd' -> 3;
                default -> 9;
            });
            // One leg from each group per round, groups taken in ascending order 0, 1, 3, 9 and
            // each group keeping list order, so a1 waits for the second round.
            assertEquals(List.of("a0", "b0", "d0", "a1", "x"), order);
        }

        @Test
        void paceSlowsWithLagAndGlidesWithinBrakingDistance() {
            // Lag 0.5 and NaN keep full pace 1, lag 10 bottoms out at LEAST, and 3.25 with a
            // second argument of 10 gives 0.825.
            assertEquals(1, StepPace.of(0.5));
            assertEquals(1, StepPace.of(Double.NaN));
            assertEquals(0.825, StepPace.of(3.25, 10), 1e-12);
            assertEquals(StepPace.LEAST, StepPace.of(10));
            // carry(1, 2, 1, 5) gives 2.4, but with a third argument of 0.01 it stays at 1.
            assertEquals(2.4, StepPace.carry(1, 2, 1, 5), 1e-12);
            assertEquals(1, StepPace.carry(1, 2, 0.01, 5));
            assertEquals(0.3, StepPace.lagLift(0.8, 1), 1e-12);
            // Inside braking distance the glide gives √2 here, and from zero it returns the 0.5
            // floor given as the last argument instead of stopping.
            assertEquals(Math.sqrt(2), StepPace.glide(5, 10, 1, 1, 0.1), 1e-12);
            assertEquals(0.5, StepPace.glide(0, 10, 0, 1, 0.5), "never stalls at zero");
            assertEquals(StepPace.LEAST, StepPace.settle(0.7, 0, 100));
        }

        @Test
        void footfallFiresOnceAfterARealAirbornePhase() {
            FootfallTrigger trigger = new FootfallTrigger();
            // The first grounded step does not fire because no airborne phase has armed the
            // trigger; three airborne steps arm it, the landing fires once, and the next grounded
            // step does not.
            assertFalse(trigger.step(true, 0, true, true), "not armed yet");
            for (int i = 0; i < 3; i++) assertFalse(trigger.step(false, 0.5, false, false));
            assertTrue(trigger.step(false, 0.1, true, true));
            assertFalse(trigger.step(true, 0, true, true));
        }

        @Test
        void clearanceStaysWithinItsRange() {
            // 2.3 with arguments 5 and 0.05 gives 2.325, a large move from 3.0 is capped at MAX,
            // and NaN falls back to 2.3.
            assertEquals(2.325, ClearanceControl.adjust(2.3, 5, 0.05), 1e-12);
            assertEquals(ClearanceControl.MAX, ClearanceControl.adjust(3.0, 1, 1));
            assertEquals(2.3, ClearanceControl.adjust(Double.NaN, 0, 0.05));
            // built(2.65, 1, 0, 2) gives 1.5, and restore(2, 1) returns DEFAULT.
            assertEquals(1.5, ClearanceControl.built(2.65, 1, 0, 2), 1e-12);
            assertEquals(ClearanceControl.DEFAULT, ClearanceControl.restore(2, 1));
        }
    }

    @Nested
    class Joints {
        @Test
        void servoReachesItsTargetWithoutOvershoot() {
            JointServo servo = new JointServo();
            double angle = 0, last = 0;
            int ticks = 0;
            // The ticks++ < 100 guard stops a servo that never reaches 90 from looping forever;
            // each step must rise, stay at or below 90, and move no more than MOST_RATE.
            while (angle != 90 && ticks++ < 100) {
                angle = servo.next(angle, 90);
                assertTrue(angle <= 90 && angle >= last);
                assertTrue(angle - last <= JointServo.MOST_RATE + 1e-9);
                last = angle;
            }
            assertEquals(90, angle);
            assertTrue(ticks < 20);
            // A large first argument picks FASTEST_RATE and zero picks LEAST_RATE.
            assertEquals(JointServo.FASTEST_RATE, JointServo.rateFor(1000, 0, 1));
            assertEquals(JointServo.LEAST_RATE, JointServo.rateFor(0, 0, 1));
        }

        @Test
        void gyroWrapsAnglesAndCapsItsPush() {
            // 3π/2 wraps to −π/2, one full turn less.
            assertEquals(-Math.PI / 2, GyroControl.wrap(3 * Math.PI / 2), 1e-12);
            assertEquals(0, GyroControl.heading(new Quaterniond()), 1e-12);
            Quaterniond tilted = new Quaterniond().rotateX(0.5);
            // A 0.5 radian tilt about X asks for a push capped at length 1, negative on X, back
            // toward level.
            var alpha = GyroControl.acceleration(tilted, new org.joml.Vector3d(), 0, 10, 0, 0, 0, 1);
            assertEquals(1, alpha.length(), 1e-9);
            assertTrue(alpha.x < 0, "pushes back toward level");
        }
    }

    @Nested
    class Load {
        @Test
        void legLoadSpreadsAndStressRoundsToSteps() {
            assertEquals(35, LegLoad.perLeg(100, 4, 20, 2));
            // Stress lands on steps of 4 here: 9 gives 8, 1 gives 4 and all zeros give 0.
            assertEquals(8, LegLoad.stress(9, 0, 9, 0, 0, 0));
            assertEquals(4, LegLoad.stress(0, 0, 1, 0, 0, 0));
            assertEquals(0, LegLoad.stress(0, 0, 0, 0, 0, 0));
            // A change from 100 to 105 is not reported but 106 is, and a NaN old value counts as
            // changed.
            assertFalse(LegLoad.changed(100, 105));
            assertTrue(LegLoad.changed(100, 106));
            assertTrue(LegLoad.changed(Double.NaN, 0));
            // The expected share equals 1 − e^(−2·0.05) to the digits given.
            assertEquals(0.095162581964, SuspensionControl.angularDamping(2, 0.05, 1) * 0.05, 1e-9);
        }
    }
}
