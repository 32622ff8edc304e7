package com.ixririx.pruksa;

import static org.junit.Assert.assertEquals;

import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void residentSignsInAndReachesHome() throws Exception {
        signIn("resident@greenpark.test");
        follow(ResidenceHomeActivityBM.class);
        assertEquals(ResidenceHomeActivityBM.class, current.getClass());
    }
}
