package com.fenverel.TowerBlocks;

import org.haxe.nme.GameActivity;

public class MainActivity extends GameActivity
{
}
